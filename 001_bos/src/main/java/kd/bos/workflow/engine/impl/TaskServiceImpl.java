package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class TaskServiceImpl extends ServiceImpl implements TaskService {
    public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }
}
