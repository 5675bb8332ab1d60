package kd.bos.workflow.engine.impl.persistence.entity.job;


/**
 * A job that waits for its due date.
 */
public interface TimerJobEntity extends AbstractJobEntity {
}
