/*
 * Reads resource relation rows of type wf_resourcerelation from a wrapped dynamic object. It
 * defines no setters, so every value it returns comes from the dynamic object it wraps.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ResourceRelationEntityImpl extends AbstractEntity implements ResourceRelationEntity {

    public ResourceRelationEntityImpl() {
    }

    public ResourceRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "originalresourceid")
    public Long getOriginalResourceId() {
        // Both id getters pass getLong through normalizeId, while the version is returned as a raw
        // string with no conversion.
        return normalizeId(dynamicObject.getLong("originalresourceid"));
    }

    @Override
    @SimplePropertyAttribute(name = "originalmodelid")
    public Long getOriginalModelId() {
        return normalizeId(dynamicObject.getLong("originalmodelid"));
    }

    @Override
    @SimplePropertyAttribute(name = "originalversion")
    public String getOriginalVersion() {
        return dynamicObject.getString("originalversion");
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_resourcerelation";
    }
}
