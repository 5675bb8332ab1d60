package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.cmd.task.RepairTaskBusinessFieldCmd;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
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
    public void repairTaskBusinessField(String entityNumbers) {
        commandExecutor.execute(new RepairTaskBusinessFieldCmd(entityNumbers));
    }
}
