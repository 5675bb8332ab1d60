/*
 * Reads the parse class of a relation type from its backing DynamicObject, whose type name is
 * always bpm_billrelationtype. It has no setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillRelationTypeEntityImpl extends AbstractEntity implements BillRelationTypeEntity {

    public BillRelationTypeEntityImpl() {
    }

    public BillRelationTypeEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "parseclass")
    public String getParseClass() {
        // Returned as stored; any split into app and class is left to the caller.
        return dynamicObject.getString("parseclass");
    }

    @Override
    public String getDynObjTypeName() {
        return "bpm_billrelationtype";
    }
}
