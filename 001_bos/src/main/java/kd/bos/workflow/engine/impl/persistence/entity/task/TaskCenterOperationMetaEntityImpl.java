/*
 * Wraps a single entry row of a rule and reads its two fields straight from that row. It is built
 * only from a row, the way the rule's getOperationMetas builds one wrapper for each entry.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskCenterOperationMetaEntityImpl extends AbstractEntity implements TaskCenterOperationMetaEntity {

    private static final long serialVersionUID = 1L;

    public TaskCenterOperationMetaEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "operationkey")
    public String getOperationkey() {
        return dynamicObject.getString("operationkey");
    }

    @Override
    @SimplePropertyAttribute(name = "operateparams")
    public String getOperateparams() {
        return dynamicObject.getString("operateparams");
    }
}
