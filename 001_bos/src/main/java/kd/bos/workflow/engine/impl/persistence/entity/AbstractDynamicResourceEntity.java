/*
 * Maps the common columns of a dynamic resource row onto typed getters and setters that read and
 * write the wrapped DynamicObject directly, so the entity holds no copy of its own. Each getter's
 * SimplePropertyAttribute name is the same key it reads from the row. Subclasses either pass in a
 * loaded row or start from the empty row that AbstractEntity builds.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * The fields a dynamic resource row (runtime or history) keeps.
 */
public abstract class AbstractDynamicResourceEntity extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    public AbstractDynamicResourceEntity() {
    }

    public AbstractDynamicResourceEntity(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @SimplePropertyAttribute(name = "name")
    public String getName() {
        return dynamicObject.getString("name");
    }

    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @SimplePropertyAttribute(name = "activityid")
    public String getActivityId() {
        return dynamicObject.getString("activityid");
    }

    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    /**
     * The three id getters go through normalizeId, so a row whose activityinstanceid holds 0 reads
     * as null; the setters store whatever is passed, null included.
     */
    @SimplePropertyAttribute(name = "activityinstanceid")
    public Long getActivityInstanceId() {
        return normalizeId(dynamicObject.getLong("activityinstanceid"));
    }

    public void setActivityInstanceId(Long activityInstanceId) {
        dynamicObject.set("activityinstanceid", activityInstanceId);
    }

    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @SimplePropertyAttribute(name = "processdefineid")
    public Long getProcessDefineId() {
        return normalizeId(dynamicObject.getLong("processdefineid"));
    }

    public void setProcessDefineId(Long processDefineId) {
        dynamicObject.set("processdefineid", processDefineId);
    }

    /**
     * Content is read as an ILocaleString rather than a plain String, so callers get the
     * per-language values the row holds.
     */
    @SimplePropertyAttribute(name = "content")
    public ILocaleString getContent() {
        return dynamicObject.getLocaleString("content");
    }

    public void setContent(ILocaleString content) {
        dynamicObject.set("content", content);
    }
}
