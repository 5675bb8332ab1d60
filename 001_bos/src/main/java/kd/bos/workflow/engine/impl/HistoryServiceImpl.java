package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class HistoryServiceImpl extends ServiceImpl implements HistoryService {
    public HistoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId) {
        return commandExecutor.execute(
                commandContext -> commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId));
    }
}
