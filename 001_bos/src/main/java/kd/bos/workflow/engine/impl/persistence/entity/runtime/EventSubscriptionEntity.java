/*
 * Declares the stored fields of an event subscription. These are the event type and name it is
 * matched by, the waiting execution with its process instance and definition, the activity it
 * waits at, and the bill's business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An execution waiting for an event (a signal or a message) at an activity.
 */
public interface EventSubscriptionEntity extends Entity {

    String getEventType();

    void setEventType(String eventType);

    String getEventName();

    void setEventName(String eventName);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getActivityId();

    void setActivityId(String activityId);

    String getBusinesskey();

    void setBusinesskey(String businesskey);
}
