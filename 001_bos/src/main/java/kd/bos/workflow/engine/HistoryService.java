package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * Reads finished and running process history; its calls run as commands through the engine's
 * command executor.
 */
public interface HistoryService {
    HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId);
}
