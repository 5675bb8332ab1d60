package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A feedback given on a task; its history row mirrors it.
 */
public interface FeedbackEntity extends Entity {
}
