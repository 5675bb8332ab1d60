/*
 * Base entity event whose entity is non-null and fixed at construction.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

public class ActivitiEntityEventImpl extends ActivitiEventImpl implements ActivitiEntityEvent {
    private final Object entity;

    public ActivitiEntityEventImpl(Object entity, ActivitiEventType type) {
        super(type);
        // A null entity is rejected, so getEntity never returns null. The superclass has already
        // checked the type, so a null type fails first.
        if (entity == null) {
            throw new IllegalArgumentException("entity is null");
        }
        this.entity = entity;
    }

    @Override
    public Object getEntity() {
        return entity;
    }
}
