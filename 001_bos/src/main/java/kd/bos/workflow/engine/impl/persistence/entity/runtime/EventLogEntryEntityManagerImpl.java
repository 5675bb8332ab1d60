/*
 * Manages event-log entries through the generic entity manager. It creates EventLogEntryEntityImpl
 * objects and by default selects only id, process instance id and business key. Its one extra
 * operation deletes all entries of a business key with a single filtered delete.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EventLogEntryEntityManagerImpl extends AbstractEntityManager<EventLogEntryEntity> implements EventLogEntryEntityManager {

    public EventLogEntryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends EventLogEntryEntity> getManagedEntityClass() {
        return EventLogEntryEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,processinstanceid,businesskey";
    }

    /**
     * Removes the entries of every instance run for the business key; nothing for an empty key.
     */
    @Override
    public void deleteLogsByBusinessKey(String businessKey) {
        // A null key is skipped as well, so the delete never runs with a filter on null.
        if (businessKey == null || businessKey.isEmpty()) {
            return;
        }
        deleteByFilters(new QFilter[] {new QFilter("businessKey", "=", businessKey)});
    }
}
