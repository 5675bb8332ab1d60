/*
 * Keeps an event subscription in a DynamicObject of type wf_eventsubscription, with no state of
 * its own. Every accessor maps to one lowercase property of that object. Each getter carries a
 * SimplePropertyAttribute naming the property it reads, and its setter writes that same key. The
 * manager's select fields list these properties plus configuration and version, which this class
 * has no accessors for.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class EventSubscriptionEntityImpl extends AbstractEntity implements EventSubscriptionEntity {

    public EventSubscriptionEntityImpl() {
    }

    /**
     * Wraps an existing DynamicObject. The manager's signal and compensate finders pass the object
     * held here on to their own wrapper types.
     */
    public EventSubscriptionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "eventtype")
    public String getEventType() {
        return dynamicObject.getString("eventtype");
    }

    @Override
    public void setEventType(String eventType) {
        dynamicObject.set("eventtype", eventType);
    }

    @Override
    @SimplePropertyAttribute(name = "eventname")
    public String getEventName() {
        return dynamicObject.getString("eventname");
    }

    @Override
    public void setEventName(String eventName) {
        dynamicObject.set("eventname", eventName);
    }

    @Override
    @SimplePropertyAttribute(name = "executionid")
    public Long getExecutionId() {
        // Id getters go through normalizeId; setters store the Long exactly as passed.
        return normalizeId(dynamicObject.getLong("executionid"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionid", executionId);
    }

    @Override
    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "processdefinitionid")
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processdefinitionid", processDefinitionId);
    }

    @Override
    @SimplePropertyAttribute(name = "activityid")
    public String getActivityId() {
        return dynamicObject.getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    @Override
    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinesskey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    public String getDynObjTypeName() {
        // Same name the manager reports as its entity name.
        return "wf_eventsubscription";
    }
}
