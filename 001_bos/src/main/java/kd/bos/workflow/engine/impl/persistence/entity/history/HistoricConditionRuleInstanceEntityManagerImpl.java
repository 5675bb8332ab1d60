/*
 * Manages history rows of condition rule instances (entity wf_hiconditioninst), each tied to a
 * process instance, an activity and a business key. Rows can be removed at once by process
 * instance id. For a timer job they are removed later instead:
 * deleteHistoricConditionRuleInstanceByJob registers a close listener on the current command
 * context. When that context closes, the listener finds the rows matching the job's business key
 * and element id and deletes them by id with direct SQL.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 历史条件规则实例实体管理器实现类
 *
 */
public class HistoricConditionRuleInstanceEntityManagerImpl
        extends AbstractEntityManager<HistoricConditionRuleInstanceEntity>
        implements HistoricConditionRuleInstanceEntityManager {

    public HistoricConditionRuleInstanceEntityManagerImpl(ProcessEngineConfigurationImpl configuration) {
        super(configuration);
    }

    @Override
    public void deleteHisCondRuleInstByProcInstId(Long procInstId) {
        // Removes every row of the process instance in one filtered delete, and this method
        // dispatches no events.
        deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", procInstId) });
    }

    @Override
    public Class<? extends HistoricConditionRuleInstanceEntity> getManagedEntityClass() {

        return HistoricConditionRuleInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {

        return "wf_hiconditioninst";
    }

    @Override
    public String getSelectFields() {

        return "id,processDefinitionId,processInstanceId,executionId,activityId,activityInstId,conditionalRuleId,version,endTime,durationInMillis,createDate,modifyDate,expression,logmsg,businesskey,key";
    }

    @Override
    public void deleteHistoricConditionRuleInstanceByJob(final JobEntity timerEntity) {
        // A job lacking a business key or an element id cannot pick out rows, so the method
        // returns without deleting anything.
        if (timerEntity == null || WfUtils.isEmpty(timerEntity.getBusinessKey())
                || WfUtils.isEmpty(timerEntity.getElementId()))
            return;
        // Outside a command context no listener is registered, and the call has no effect.
        if (Context.getCommandContext() != null) {
            // 在命令上下文关闭后再删除
            Context.getCommandContext().addCloseListener(
                    new DefaultCommandContextCloseListener("deleteHistoricConditionRuleInstanceByJob") {

                @Override
                public void closed(CommandContext commandContext) {
                    // The job's element id is matched against activityId; the job fields are read
                    // when the listener runs, not when it is registered.
                    QFilter[] qFilters = new QFilter[] {
                            new QFilter("businessKey", "=", timerEntity.getBusinessKey()),
                            new QFilter("activityId", "=", timerEntity.getElementId()) };
                    // Only the ID column is loaded, since the delete needs nothing but the ids.
                    List<HistoricConditionRuleInstanceEntity> logs = findByQueryFilters(qFilters,
                            String.format("%s", "ID"), null);
                    if (logs != null && !logs.isEmpty()) {
                        List<Object> ids = new ArrayList<>(logs.size());
                        for (HistoricConditionRuleInstanceEntity entry : logs) {
                            ids.add(entry.getId());
                        }
                        // Deletes straight from table t_wf_hiconditioninst by FID, handing the
                        // collected id list to WfDBUtils.executeBatchDeleteByIn together with 500
                        // and true.
                        String sql = "DELETE FROM t_wf_hiconditioninst WHERE FID in ( ? );";
                        WfDBUtils.executeBatchDeleteByIn(sql, ids, 500, true);
                    }
                }
            });
        }
    }
}
