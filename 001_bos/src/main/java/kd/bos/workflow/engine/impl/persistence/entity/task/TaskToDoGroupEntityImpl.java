/*
 * Implements the to-do group over a dynamic property object. Name and rule are read and written as
 * properties, while the group number is computed from the entity id rather than stored.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskToDoGroupEntityImpl extends AbstractEntity implements TaskToDoGroupEntity {

    private static final long serialVersionUID = 1L;

    public TaskToDoGroupEntityImpl() {
    }

    public TaskToDoGroupEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "rule")
    public String getRule() {
        return dynamicObject.getString("rule");
    }

    @Override
    public void setRule(String rule) {
        dynamicObject.set("rule", rule);
    }

    /** The tasks of the group keep its id in their group number. */
    @Override
    public Long getGroupNumber() {
        // It has no property annotation and no setter, so it changes only when the id changes.
        // Before an id is assigned, it gives whatever getId gives.
        return getId();
    }

    @Override
    public String getDynObjTypeName() {
        // Shared with the manager's entity name.
        return EntityNumberConstant.TASK_TOHANDLEGROUP;
    }
}
