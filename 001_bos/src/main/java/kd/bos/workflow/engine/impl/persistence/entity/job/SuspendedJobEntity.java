package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * A job put aside while its process instance is suspended; activating the process moves it back.
 */
public interface SuspendedJobEntity extends AbstractJobEntity {
}
