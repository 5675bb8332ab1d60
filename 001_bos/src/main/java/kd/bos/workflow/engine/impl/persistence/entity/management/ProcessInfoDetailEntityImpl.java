/*
 * Holds the activity id and type in a wf_processinfodetail DynamicObject, while the owning process
 * info id lives only in a Java field and is never written to that object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An activity row of a process info; its process info id is kept beside the row.
 */
public class ProcessInfoDetailEntityImpl implements ProcessInfoDetailEntity {
    /**
     * When this is built from a row of a parent's details collection, the setters below change
     * that parent row.
     */
    private final DynamicObject dynamicObject;
    /**
     * Null until setProcessInfoId is called; ProcessInfoEntityImpl.getDetails sets it on each
     * detail it builds.
     */
    private Long processInfoId;

    public ProcessInfoDetailEntityImpl() {
        this(new DynamicObject(new DynamicObjectType("wf_processinfodetail")));
    }

    public ProcessInfoDetailEntityImpl(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    @Override
    public Long getProcessInfoId() {
        return processInfoId;
    }

    @Override
    public void setProcessInfoId(Long processInfoId) {
        this.processInfoId = processInfoId;
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    @Override
    public String getActivityType() {
        return dynamicObject.getString("activitytype");
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set("activitytype", activityType);
    }
}
