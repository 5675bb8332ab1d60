package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class ManagementServiceImpl extends ServiceImpl implements ManagementService {
    public ManagementServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }
}
