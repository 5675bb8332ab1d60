package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Keeps the bill conversions of the processes: one row for each source bill of a target bill.
 */
public class ExeConversionEntityManagerImpl extends AbstractEntityManager<ExeConversionEntity>
        implements ExeConversionEntityManager {

    public ExeConversionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExeConversionEntity> getManagedEntityClass() {
        return ExeConversionEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_execonversion";
    }

    @Override
    public String getSelectFields() {
        return "id,procinstid,srcexecutionid,srcbusinesskey,srcentitynumber,tagexecutionid,tagbusinesskey,"
                + "tagentitynumber,activityid,converttype";
    }

    @Override
    public void recordExeConversionEntity(Collection<ExecutionEntity> srcExecutions, ExecutionEntity tagBillExecution,
            String convertType) {
        for (ExecutionEntity src : srcExecutions) {
            ExeConversionEntity conversion = create();
            conversion.setProcInstId(tagBillExecution.getProcessInstanceId());
            conversion.setSrcExecutionId(src.getId());
            conversion.setSrcBusinesskey(src.getBusinessKey());
            conversion.setSrcEntityNumber(src.getEntityNumber());
            conversion.setTagExecutionId(tagBillExecution.getId());
            conversion.setTagBusinesskey(tagBillExecution.getBusinessKey());
            conversion.setTagEntityNumber(tagBillExecution.getEntityNumber());
            conversion.setActivityId(tagBillExecution.getActivityId());
            conversion.setConvertType(convertType);
            insert(conversion);
        }
    }

    @Override
    public List<ExeConversionEntity> getSourceExeConversionEntities(Long procInstId, String tagEntityNumber,
            String tagBusinesskey) {
        return findByQueryFilters(new QFilter[] { new QFilter("procinstid", QCP.equals, procInstId)
                .and("tagentitynumber", QCP.equals, tagEntityNumber).and("tagbusinesskey", QCP.equals, tagBusinesskey) });
    }

    /**
     * The bills at the target node that the given bills at the current node were made from: each
     * bill is followed back through its conversions until it entered the process at the target
     * node or came from no conversion.
     */
    @Override
    public List<String> getSourceBusinesskeys(List<String> businesskeys, String targetNodeId, String currentNodeId,
            Long procInstId) {
        Set<String> result = new LinkedHashSet<>();
        Set<String> seen = new HashSet<>(businesskeys);
        List<String> todo = new ArrayList<>(businesskeys);
        while (!todo.isEmpty()) {
            List<String> next = new ArrayList<>();
            for (String key : todo) {
                List<ExeConversionEntity> conversions = findByQueryFilters(new QFilter[] {
                        new QFilter("procinstid", QCP.equals, procInstId).and("tagbusinesskey", QCP.equals, key) });
                if (conversions.isEmpty()) {
                    result.add(key);
                }
                for (ExeConversionEntity conversion : conversions) {
                    if (targetNodeId.equals(conversion.getActivityId())) {
                        result.add(key);
                    } else if (seen.add(conversion.getSrcBusinesskey())) {
                        next.add(conversion.getSrcBusinesskey());
                    }
                }
            }
            todo = next;
        }
        return new ArrayList<>(result);
    }

    @Override
    public List<ExeConversionEntity> findExecByTagBusinesskey(Set<String> tagBusinesskeys) {
        return findByQueryFilters(new QFilter[] { new QFilter("tagbusinesskey", QCP.in, tagBusinesskeys) });
    }
}
