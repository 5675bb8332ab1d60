package kd.bos.workflow.engine.impl;

import java.util.List;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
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

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(new GetHistoricActivityInstanceCmd(processInstanceId));
    }

    /** The passes of the process instance through the node, newest first. */
    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long processInstanceId,
            String activityId) {
        return commandExecutor.execute(commandContext -> commandContext.getHistoricActivityInstanceEntityManager()
                .findByActivityId(processInstanceId, activityId));
    }

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(String businessKey,
            String entityNumber) {
        return commandExecutor.execute(new GetHistoricActivityInstanceCmd(businessKey, entityNumber));
    }
}
