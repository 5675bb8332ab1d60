/*
 * A typed entity manager for feedback entities that declares nothing beyond EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface FeedbackEntityManager extends EntityManager<FeedbackEntity> {
}
