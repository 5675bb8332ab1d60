package kd.bos.workflow.engine.impl.persistence.entity.job;


/**
 * A job waiting for or under execution.
 */
public interface JobEntity extends AbstractJobEntity {
}
