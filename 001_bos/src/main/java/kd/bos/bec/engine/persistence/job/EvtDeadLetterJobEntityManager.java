/*
 * A typed entity manager for dead-letter event jobs that adds nothing to EntityManager.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EvtDeadLetterJobEntityManager extends EntityManager<EvtDeadLetterJobEntity> {
}
