package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One stretch of time a process instance or task was held (suspended by hand or by an error).
 */
public interface DurationDetailEntity extends Entity {
}
