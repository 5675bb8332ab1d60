package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * A job put aside while its process instance is suspended; it goes back to the jobs when the
 * instance is activated.
 */
public interface SuspendedJobEntity extends AbstractJobEntity {
}
