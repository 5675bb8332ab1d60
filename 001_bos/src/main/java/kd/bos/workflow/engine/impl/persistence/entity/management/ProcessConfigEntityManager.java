/*
 * Adds one bulk operation: switching enable on every start configuration of a process definition.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcessConfigEntityManager extends EntityManager<ProcessConfigEntity> {

    void updateProcessConfigEnableState(boolean bizFlow, Long procDefId, boolean enable);
}
