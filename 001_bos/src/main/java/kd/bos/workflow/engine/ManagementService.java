package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import java.util.Set;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;

/**
 * Engine administration; its calls run as commands through the engine's command executor.
 */
public interface ManagementService {

    List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId);

    /**
     * The change log entries that turn the original model JSON into the new one; properties named
     * in ignoredProps are left out.
     */
    List<ModelModifyLogEntity> compareVersionDifference(String modelJson, String origModelJson, IModelModifyLog entity,
            Set<String> ignoredProps);

}
