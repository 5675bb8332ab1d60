/*
 * Reads a process info row from its dynamicObject, passing the id fields through normalizeId. It
 * turns the nested details collection into ProcessInfoDetailEntity wrappers, each stamped with
 * this row's id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessInfoEntityImpl extends AbstractEntity implements ProcessInfoEntity {
    private static final long serialVersionUID = 1L;

    public ProcessInfoEntityImpl() {
    }

    public ProcessInfoEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The type name is EntityNumberConstant.PROCESSINFO; the keys read below belong to that
        // type.
        return EntityNumberConstant.PROCESSINFO;
    }

    @Override
    @SimplePropertyAttribute(name = "procdefid")
    public Long getProcDefId() {
        return normalizeId(dynamicObject.getLong("procdefid"));
    }

    @Override
    @SimplePropertyAttribute(name = "schemeid")
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeid"));
    }

    @Override
    @SimplePropertyAttribute(name = "schemetype")
    public String getSchemeType() {
        return dynamicObject.getString("schemetype");
    }

    @Override
    @SimplePropertyAttribute(name = "orgid")
    public Long getOrgId() {
        return normalizeId(dynamicObject.getLong("orgid"));
    }

    @Override
    @SimplePropertyAttribute(name = "resourceid")
    public Long getResourceId() {
        return normalizeId(dynamicObject.getLong("resourceid"));
    }

    @Override
    @SimplePropertyAttribute(name = "processtype")
    public String getProcessType() {
        return dynamicObject.getString("processtype");
    }

    @Override
    @SimplePropertyAttribute(name = "entityid")
    public String getEntityId() {
        return dynamicObject.getString("entityid");
    }

    /**
     * The activity rows read with the process info (its "details" entry).
     */
    @Override
    public List<ProcessInfoDetailEntity> getDetails() {
        // A new list is built on every call, so adding to it or removing from it leaves the row
        // untouched.
        List<ProcessInfoDetailEntity> details = new ArrayList<ProcessInfoDetailEntity>();
        Object rows = dynamicObject.get("details");
        // A missing or non-collection details value yields an empty list, not null.
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                // Wraps the row itself, so the detail's setters write into this entity's details
                // collection.
                ProcessInfoDetailEntity detail = new ProcessInfoDetailEntityImpl(row);
                // Every detail gets this entity's id; for example, three rows under an entity
                // whose getId returns 7 give three details whose getProcessInfoId is 7.
                detail.setProcessInfoId(getId());
                details.add(detail);
            }
        }
        return details;
    }
}
