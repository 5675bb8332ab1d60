/*
 * Reads the relation type and the parameter JSON straight from a backing DynamicObject of type
 * bpm_billrelationmodel. It has no setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillRelationModelEntityImpl extends AbstractEntity implements BillRelationModelEntity {

    public BillRelationModelEntityImpl() {
    }

    public BillRelationModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "relationtype")
    public String getRelationtype() {
        // The annotation names the same property that this getter reads, and the value is read
        // again on every call.
        return dynamicObject.getString("relationtype");
    }

    @Override
    @SimplePropertyAttribute(name = "paramjson")
    public String getParamJson() {
        // Returned as the raw stored text; nothing here parses the JSON.
        return dynamicObject.getString("paramjson");
    }

    @Override
    public String getDynObjTypeName() {
        return "bpm_billrelationmodel";
    }
}
