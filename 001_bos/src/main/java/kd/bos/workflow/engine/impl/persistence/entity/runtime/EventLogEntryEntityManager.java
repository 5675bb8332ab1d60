/*
 * Adds one bulk removal of event-log entries by business key to the generic entity operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EventLogEntryEntityManager extends EntityManager<EventLogEntryEntity> {

    void deleteLogsByBusinessKey(String businessKey);
}
