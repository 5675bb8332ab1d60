package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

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
}
