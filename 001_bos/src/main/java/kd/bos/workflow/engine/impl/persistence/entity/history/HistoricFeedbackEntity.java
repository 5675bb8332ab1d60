package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history row of a feedback given on a task.
 */
public interface HistoricFeedbackEntity extends Entity {
}
