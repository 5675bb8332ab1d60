package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;

/**
 * Engine administration; its calls run as commands through the engine's command executor.
 */
public interface ManagementService {

    List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId);
}
