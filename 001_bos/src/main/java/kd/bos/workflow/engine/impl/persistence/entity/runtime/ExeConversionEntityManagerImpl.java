/*
 * Writes and reads conversion records through the generic entity manager.
 * recordExeConversionEntity copies the target execution's id, process instance, activity, entity
 * number and business key into every record, so these must already be set. The finders then match
 * on procinstid together with the tag columns. getSourceBusinesskeys walks the records backwards
 * round by round, issuing one query per round.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import java.util.HashSet;
import kd.bos.orm.query.QCP;

/**
 * Records which source bills each target bill of a business flow was converted from, so that a
 * failing or withdrawn target bill can be traced back to its sources.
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
        return EntityNumberConstant.BPM_EXECONVERSION;
    }

    @Override
    public String getSelectFields() {
        return "id,procinstid,srcexecutionid,srcentitynumber,srcbusinesskey,tagexecutionid,tagentitynumber,"
                + "tagbusinesskey,activityid,converttype";
    }

    /**
     * One record per source path; the source is the bill execution the path runs under.
     */
    @Override
    public void recordExeConversionEntity(Collection<ExecutionEntity> originalExecutions,
            ExecutionEntity targetBillExecution, String convertType) {
        // An empty collection records nothing, and a duplicate source gives a duplicate record.
        for (ExecutionEntity source : originalExecutions) {
            ExeConversionEntity conversion = create();
            conversion.setProcessInstanceId(targetBillExecution.getProcessInstanceId());
            // Example: a child path with id 12 and parent 10 records 10 as srcexecutionid, and a
            // bill execution with id 10 records 10 itself. The entity number and business key
            // still come from the path itself.
            conversion.setSrcExecutionId(source.isBillExecution() ? source.getId() : source.getParentId());
            conversion.setSrcEntityNumber(source.getEntityNumber());
            conversion.setSrcBusinesskey(source.getBusinessKey());
            conversion.setTagExecutionId(targetBillExecution.getId());
            conversion.setTagEntityNumber(targetBillExecution.getEntityNumber());
            conversion.setTagBusinesskey(targetBillExecution.getBusinessKey());
            // The stored node is the target execution's current activity at the moment of
            // recording.
            conversion.setActivityId(targetBillExecution.getActivityId());
            conversion.setConvertType(convertType);
            insert(conversion);
        }
    }

    @Override
    public List<ExeConversionEntity> getSourceExeConversionEntities(Long processInstanceId, String tagEntityNumber,
            String tagBusinesskey) {
        // All three conditions are joined with and, giving every source record of that target bill
        // in the instance.
        QFilter filter = new QFilter("procinstid", "=", processInstanceId).and("tagentitynumber", "=", tagEntityNumber)
                .and("tagbusinesskey", "=", tagBusinesskey);
        return findByQueryFilters(new QFilter[] {filter});
    }

    @Override
    public List<ExeConversionEntity> findExecByTagBusinesskey(Set<String> tagBusinesskeys) {
        // Returns an empty list without querying for null or empty input. Otherwise there is no
        // process instance filter, so records of all instances match.
        if (tagBusinesskeys == null || tagBusinesskeys.isEmpty()) {
            return new ArrayList<>(0);
        }
        return findByQueryFilters(new QFilter[] {new QFilter("tagbusinesskey", "in", tagBusinesskeys)});
    }

    /**
     * Steps back from the bills at the current node through their conversions until it reaches
     * the bills of the target node: the ones that entered the flow at the target node, or the
     * first bills of the flow.
     */
    @Override
    public List<String> getSourceBusinesskeys(List<String> businesskeys, String targetNodeId, String currentNodeId,
            Long processInstanceId) {
        // keys holds the bills of the current round, visited holds every key seen so far, and
        // result holds the keys where tracing stopped. LinkedHashSet keeps the returned list in
        // first-seen order. businesskeys must not be null; an empty list returns an empty list.
        Set<String> keys = new LinkedHashSet<>(businesskeys);
        Set<String> visited = new LinkedHashSet<>(keys);
        Set<String> result = new LinkedHashSet<>();
        // Example: C was made from B at node X, and B was made from A at the target node T. Round
        // one finds C's record at X and moves on to B. Round two finds B's record at T and keeps
        // B; no sources are left, so the walk stops and returns [B].
        while (!keys.isEmpty()) {
            QFilter filter = new QFilter("procinstid", "=", processInstanceId).and("tagbusinesskey", "in", keys);
            List<ExeConversionEntity> conversions = findByQueryFilters(new QFilter[] {filter});
            // No record names any of these keys as its target, so they are first bills and are
            // added after the loop.
            if (conversions.isEmpty()) {
                break;
            }
            Set<String> sources = new LinkedHashSet<>();
            Set<String> traced = new HashSet<>();
            for (ExeConversionEntity conversion : conversions) {
                traced.add(conversion.getTagBusinesskey());
                // A record made at the target node ends the trace for its target bill, which is
                // kept; that record's source is not followed.
                if (targetNodeId != null && targetNodeId.equals(conversion.getActivityId())) {
                    result.add(conversion.getTagBusinesskey());
                    continue;
                }
                sources.add(conversion.getSrcBusinesskey());
            }
            // Keys of this round that no record names as a target are first bills, and are kept as
            // results.
            for (String key : keys) {
                if (!traced.contains(key)) {
                    result.add(key);
                }
            }
            // addAll returns false only when every source was already visited, including when
            // there are none. In that case those sources become the final keys and the walk stops,
            // so a loop of conversions cannot run forever.
            if (!visited.addAll(sources)) {
                keys = sources;
                break;
            }
            keys = sources;
        }
        // Adds the keys left when the loop ended: either the untraced keys from an empty query, or
        // the already-seen sources from the last round.
        result.addAll(keys);
        return new ArrayList<>(result);
    }
}
