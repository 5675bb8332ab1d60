package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An entry of the engine's event log.
 */
public interface EventLogEntryEntity extends Entity {
}
