/*
 * Mutable signal event. Every field is null until ActivitiEventBuilder sets the activity, signal
 * name, data, ids and business key after construction.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.ActivitiSignalEvent;

public class ActivitiSignalEventImpl extends ActivitiEventImpl implements ActivitiSignalEvent {

    private String activityId;
    private String signalName;
    /**
     * The map is kept by reference, so changes the caller makes later show through getSignalData.
     */
    private Map<String, Object> signalData;
    private String businessKey;

    /**
     * The type must be non-null, or the superclass throws IllegalArgumentException.
     */
    public ActivitiSignalEventImpl(ActivitiEventType type) {
        super(type);
    }

    @Override
    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    @Override
    public String getSignalName() {
        return signalName;
    }

    public void setSignalName(String signalName) {
        this.signalName = signalName;
    }

    @Override
    public Map<String, Object> getSignalData() {
        return signalData;
    }

    public void setSignalData(Map<String, Object> signalData) {
        this.signalData = signalData;
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
