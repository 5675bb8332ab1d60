/*
 * Types the generic EntityManager to suspended jobs and adds no methods.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface SuspendedJobEntityManager extends EntityManager<SuspendedJobEntity> {
}
