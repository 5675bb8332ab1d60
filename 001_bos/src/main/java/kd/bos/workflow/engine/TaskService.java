package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import java.util.Map;

/**
 * Work on user tasks; its calls run as commands through the engine's command executor.
 */
public interface TaskService {
    TaskEntity getTask(Long taskId);

    HistoricTaskInstanceEntity getHistoricTask(Long taskId);

    void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables, boolean isSuspendProcess);

    void repairTaskBusinessField(String entityNumbers);

}
