/*
 * Wraps a wf_trdprocrelation row. The three ids are read through normalizeId, the relation value
 * and type are plain strings, and only the value has a setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TrdProcRelationEntityImpl extends AbstractEntity implements TrdProcRelationEntity {

    private static final long serialVersionUID = 1L;

    public TrdProcRelationEntityImpl() {
    }

    public TrdProcRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "procinstid")
    public Long getProcessInstanceId() {
        // The stored long goes through normalizeId, as do the other two ids below.
        return normalizeId(dynamicObject.getLong("procinstid"));
    }

    @Override
    @SimplePropertyAttribute(name = "actinstid")
    public Long getActInstId() {
        return normalizeId(dynamicObject.getLong("actinstid"));
    }

    @Override
    @SimplePropertyAttribute(name = "commentid")
    public Long getCommentId() {
        return normalizeId(dynamicObject.getLong("commentid"));
    }

    @Override
    @SimplePropertyAttribute(name = "relationvalue")
    public String getRelationValue() {
        return dynamicObject.getString("relationvalue");
    }

    @Override
    public void setRelationValue(String relationValue) {
        dynamicObject.set("relationvalue", relationValue);
    }

    @Override
    @SimplePropertyAttribute(name = "relationtype")
    public String getRelationType() {
        return dynamicObject.getString("relationtype");
    }

    @Override
    public String getDynObjTypeName() {
        // Uses the manager's constant, so this entity and its manager always refer to the same
        // entity name.
        return TrdProcRelationEntityManagerImpl.ENTITY_NAME;
    }
}
