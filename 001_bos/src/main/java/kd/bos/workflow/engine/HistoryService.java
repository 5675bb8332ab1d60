package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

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
}
