package kd.bos.workflow.engine;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * Reads finished and running process history; its calls run as commands through the engine's
 * command executor.
 */
public interface HistoryService {
    HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId);

    List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId);

    List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(String businessKey,
            String entityNumber);

    DynamicObjectCollection getHistoricalProcessesData(int start, int limit, String entityNumber, String filterSql,
            List<Object> params, String orderBy, boolean isAuditFlow);

    long getHistoricalProcessesDataCount(String entityNumber, String filterSql, List<Object> params, boolean isAuditFlow);

    DynamicObjectCollection getViewBillsData(int start, int limit, String processInstanceId, String filterSql,
            List<Object> params, String orderBy);

    long getViewBillsCount(String processInstanceId, String filterSql, List<Object> params);
}
