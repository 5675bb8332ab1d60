/*
 * Backs each testing-path getter with one property of the wrapped DynamicObject of type
 * wf_testingpath. Nothing is cached, so every call reads the object's current value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TestingPathEntityImpl extends AbstractEntity implements TestingPathEntity {

    private static final long serialVersionUID = 1L;

    public TestingPathEntityImpl() {
    }

    public TestingPathEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Type name of the wrapped row. The property names read below are the same names listed in
        // TestingPathEntityManagerImpl.getSelectFields, so add a new column in both places.
        return "wf_testingpath";
    }

    @Override
    public Long getPlanId() {
        // Both id getters pass the stored long through normalizeId, while the string columns come
        // back exactly as stored.
        return normalizeId(dynamicObject.getLong("planid"));
    }

    @Override
    public String getNodeId() {
        return dynamicObject.getString("nodeid");
    }

    @Override
    public String getActivityType() {
        return dynamicObject.getString("activitytype");
    }

    @Override
    public String getActInstId() {
        return dynamicObject.getString("actinstid");
    }

    @Override
    public String getSourceId() {
        return dynamicObject.getString("sourceid");
    }

    @Override
    public String getVariables() {
        return dynamicObject.getString("variables");
    }

    @Override
    public String getModifyExp() {
        return dynamicObject.getString("modifyexp");
    }

    @Override
    public Long getAssigneeId() {
        return normalizeId(dynamicObject.getLong("assigneeid"));
    }
}
