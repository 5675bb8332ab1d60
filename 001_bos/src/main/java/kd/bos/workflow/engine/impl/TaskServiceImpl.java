package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.cmd.task.RevoteCompositeTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetSensitiveFieldInfoCmd;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import java.util.List;
import java.util.Map;

public class TaskServiceImpl extends ServiceImpl implements TaskService {
    public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public TaskEntity getTask(Long taskId) {
        return commandExecutor.execute(commandContext -> commandContext.getTaskEntityManager().findById(taskId));
    }

    @Override
    public HistoricTaskInstanceEntity getHistoricTask(Long taskId) {
        return commandExecutor.execute(
                commandContext -> commandContext.getHistoricTaskInstanceEntityManager().findById(taskId));
    }

    @Override
    public void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables, boolean isSuspendProcess) {
        commandExecutor.execute(new SkipTaskAndContinueCmd(execution, curUserId, variables, isSuspendProcess));
    }

    @Override
    public void revoteCompositeTaskId(List<Long> compositeTaskIds) {
        commandExecutor.execute(new RevoteCompositeTaskIdCmd(compositeTaskIds));
    }

    /**
     * The sensitive fields of the task's node that the approval changes; the category of the task
     * does not change the check.
     */
    @Override
    public SensitiveFieldInfo getSensitiveFieldInfo(String entityNumber, DynamicObject dataEntity, String operationKey,
            String category, Long taskId) {
        return commandExecutor.execute(new GetSensitiveFieldInfoCmd(entityNumber, dataEntity, operationKey, taskId));
    }
}
