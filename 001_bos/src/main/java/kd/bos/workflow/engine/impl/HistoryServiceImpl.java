/*
 * Answers history queries for the engine. Every method runs its work as a command through the
 * commandExecutor inherited from ServiceImpl. The command is either a lambda that reaches the
 * matching entity manager through the command context, or a GetHistoricActivityInstanceCmd.
 * createHistoricTaskInstanceQuery hands the same executor to a query object, so its later
 * singleResult runs the same way.
 */
package kd.bos.workflow.engine.impl;

import java.util.List;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.history.HistoricTaskInstanceQuery;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HistoryServiceImpl extends ServiceImpl implements HistoryService {
    public HistoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        // ServiceImpl keeps the configuration and supplies the commandExecutor used by every
        // method below.
        super(processEngineConfiguration);
    }

    @Override
    public HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId) {
        return commandExecutor.execute(
                commandContext -> commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId));
    }

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId) {
        // The same command class is built from an instance id here and from a bill's business key
        // and entity number further down.
        return commandExecutor.execute(new GetHistoricActivityInstanceCmd(processInstanceId));
    }

    /** The passes of the process instance through the node, newest first. */
    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long processInstanceId,
            String activityId) {
        return commandExecutor.execute(commandContext -> commandContext.getHistoricActivityInstanceEntityManager()
                .findByActivityId(processInstanceId, activityId));
    }

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(String businessKey,
            String entityNumber) {
        return commandExecutor.execute(new GetHistoricActivityInstanceCmd(businessKey, entityNumber));
    }

    @Override
    public HistoricTaskInstanceQuery createHistoricTaskInstanceQuery() {
        // Builds a new query object on each call, so filters never carry over between queries.
        return new HistoricTaskInstanceQueryImpl(commandExecutor);
    }

    @Override
    public HistoricActivityInstanceEntity getHistoricActivityByTaskId(Long taskId) {
        // Finds the activity instance that the task belongs to.
        return commandExecutor.execute(
                commandContext -> commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskId));
    }

    /** One page of the ended processes of the entity (all entities when none is given). */
    @Override
    public DynamicObjectCollection getHistoricalProcessesData(int start, int limit, String entityNumber, String filterSql,
            List<Object> params, String orderBy, boolean isAuditFlow) {
        // Passes null as the manager's first argument. start and limit pick the page, and
        // filterSql with params narrows the rows.
        return commandExecutor.execute(commandContext -> commandContext.getHistoricProcessInstanceEntityManager()
                .getHiProinstances(null, entityNumber, start, limit, filterSql, params, orderBy, isAuditFlow));
    }

    @Override
    public long getHistoricalProcessesDataCount(String entityNumber, String filterSql, List<Object> params, boolean isAuditFlow) {
        // Takes the same filter arguments as the page query but no paging or order, so callers can
        // get the total for the pages.
        return commandExecutor.execute(commandContext -> commandContext.getHistoricProcessInstanceEntityManager()
                .getHiProinstanceCount(null, entityNumber, filterSql, params, isAuditFlow));
    }

    /** One page of the bills the process instance passed along. */
    @Override
    public DynamicObjectCollection getViewBillsData(int start, int limit, String processInstanceId, String filterSql,
            List<Object> params, String orderBy) {
        // The process instance id arrives as a string here and is passed on unchanged.
        return commandExecutor.execute(commandContext -> commandContext.getHistoricProcessInstanceEntityManager()
                .getViewBillsData(null, processInstanceId, start, limit, filterSql, params, orderBy));
    }

    @Override
    public long getViewBillsCount(String processInstanceId, String filterSql, List<Object> params) {
        // Counting counterpart of getViewBillsData, with the same filter but no paging.
        return commandExecutor.execute(commandContext -> commandContext.getHistoricProcessInstanceEntityManager()
                .getViewBillsCount(processInstanceId, filterSql, params));
    }

}
