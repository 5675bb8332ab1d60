package kd.bos.workflow.engine.impl;

import java.util.List;

import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.GetEnableDelegateSettingEntitiesCmd;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import java.util.Set;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;

public class ManagementServiceImpl extends ServiceImpl implements ManagementService {
    public ManagementServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId) {
        return commandExecutor.execute(new GetEnableDelegateSettingEntitiesCmd(curDelegateId));
    }

    @Override
    public List<ModelModifyLogEntity> compareVersionDifference(String modelJson, String origModelJson,
            IModelModifyLog entity, Set<String> ignoredProps) {
        return commandExecutor.execute(new CompareVersionDifferenceCmd(modelJson, origModelJson, entity, ignoredProps));
    }

}
