package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

public class ActivitiEventImpl implements ActivitiEvent {
    private final ActivitiEventType type;

    public ActivitiEventImpl(ActivitiEventType type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
    }

    @Override
    public ActivitiEventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return getClass() + " - " + type;
    }
}
