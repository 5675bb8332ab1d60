package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class HistoryServiceImpl extends ServiceImpl implements HistoryService {
    public HistoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }
}
