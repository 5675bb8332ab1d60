/*
 * Declares the history copy of a runtime DynamicResourceEntity, adding a delete reason and
 * copyValues, which takes over the runtime fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

/**
 * The history copy of a dynamic change; it stays after the process instance ended and tells why
 * the change was removed.
 */
public interface HistoricDynamicResourceEntity extends IDynamicResourceItem, Entity {

    /**
     * Ids of history copies equal the ids of the runtime entries they copy, because
     * recordDynamicResource sets them that way.
     */
    @Override
    Long getId();

    String getDeleteReason();

    void setDeleteReason(String deleteReason);

    void copyValues(DynamicResourceEntity dynamicResource);
}
