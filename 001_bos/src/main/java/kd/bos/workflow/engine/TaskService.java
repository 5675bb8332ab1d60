package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Work on user tasks; its calls run as commands through the engine's command executor.
 */
public interface TaskService {
    TaskEntity getTask(Long taskId);

    HistoricTaskInstanceEntity getHistoricTask(Long taskId);
}
