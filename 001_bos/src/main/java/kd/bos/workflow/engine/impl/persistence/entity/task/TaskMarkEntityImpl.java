/*
 * Implements the task mark over a dynamic property object. It reads name as a locale string and
 * reads value and number as text, and it adds no state of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskMarkEntityImpl extends AbstractEntity implements TaskMarkEntity {

    private static final long serialVersionUID = 1L;

    public TaskMarkEntityImpl() {
    }

    public TaskMarkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    @SimplePropertyAttribute(name = "value")
    public String getValue() {
        // The value is returned as text; any numeric use is left to the caller.
        return dynamicObject.getString("value");
    }

    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public String getDynObjTypeName() {
        // The same constant serves as the manager's entity name.
        return EntityNumberConstant.TASK_MARK;
    }
}
