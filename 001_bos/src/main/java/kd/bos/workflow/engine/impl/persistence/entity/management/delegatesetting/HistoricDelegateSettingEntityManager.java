/*
 * Declares the manager type for historic delegate setting entities; it adds nothing to the generic
 * EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricDelegateSettingEntityManager extends EntityManager<HistoricDelegateSettingEntity> {
}
