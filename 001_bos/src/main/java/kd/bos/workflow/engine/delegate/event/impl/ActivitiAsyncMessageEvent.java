/*
 * Mutable event. The fields start null and ActivitiEventBuilder fills them after construction,
 * either from an ExecuteJob or from explicit values.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * An event about an async job or message: its handler type (message name), its data, the job and
 * the node, bill and process it is about, and the error when it failed.
 */
public class ActivitiAsyncMessageEvent extends ActivitiEventImpl {

    private String messageName;
    private Object messageData;
    private String activityId;
    private String businessKey;
    private String entityNumber;
    private Long jobId;
    /**
     * Only the builder overload that takes a Throwable sets this; the other paths leave it null.
     */
    private Throwable cause;

    /**
     * The superclass rejects a null type with IllegalArgumentException.
     */
    public ActivitiAsyncMessageEvent(ActivitiEventType type) {
        super(type);
    }

    public String getMessageName() {
        return messageName;
    }

    public void setMessageName(String messageName) {
        this.messageName = messageName;
    }

    public Object getMessageData() {
        return messageData;
    }

    public void setMessageData(Object messageData) {
        this.messageData = messageData;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }
}
