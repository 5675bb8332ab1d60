/*
 * A read-side service over process history. Callers page through history and bill data by pairing
 * each data method with the count method that takes the same filter arguments.
 */
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.engine.history.HistoricTaskInstanceQuery;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reads finished and running process history; its calls run as commands through the engine's
 * command executor.
 */
public interface HistoryService {
    HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId);

    List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId);

    List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long processInstanceId,
            String activityId);

    List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(String businessKey,
            String entityNumber);

    HistoricTaskInstanceQuery createHistoricTaskInstanceQuery();

    HistoricActivityInstanceEntity getHistoricActivityByTaskId(Long taskId);

    /**
     * start and limit pick the page, filterSql and params narrow the rows, and orderBy sorts them.
     * getHistoricalProcessesDataCount takes the same entityNumber, filter, params and isAuditFlow,
     * so a caller passes it the same values to get the total for these pages.
     */
    DynamicObjectCollection getHistoricalProcessesData(int start, int limit, String entityNumber, String filterSql,
            List<Object> params, String orderBy, boolean isAuditFlow);

    long getHistoricalProcessesDataCount(String entityNumber, String filterSql, List<Object> params, boolean isAuditFlow);

    /**
     * Pages the bills of one process instance; getViewBillsCount takes the same instance id,
     * filter and params.
     */
    DynamicObjectCollection getViewBillsData(int start, int limit, String processInstanceId, String filterSql,
            List<Object> params, String orderBy);

    long getViewBillsCount(String processInstanceId, String filterSql, List<Object> params);

}
