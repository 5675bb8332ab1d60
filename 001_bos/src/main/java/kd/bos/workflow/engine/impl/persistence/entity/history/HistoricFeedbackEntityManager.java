/*
 * Declares a manager for feedback history rows with only the generic operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricFeedbackEntityManager extends EntityManager<HistoricFeedbackEntity> {
}
