/*
 * Stores the history copy of a dynamic change on top of AbstractDynamicResourceEntity. It adds
 * only the delete reason key and a field-by-field copy from the runtime entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

public class HistoricDynamicResourceEntityImpl extends AbstractDynamicResourceEntity implements HistoricDynamicResourceEntity {
    private static final long serialVersionUID = 1L;

    public HistoricDynamicResourceEntityImpl() {
    }

    public HistoricDynamicResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Uses the same type name constant as the manager's getEntityName, so the entity and its
     * manager point at one type.
     */
    @Override
    public String getDynObjTypeName() {
        return EntityNumberConstant.HIDYNAMICRESOURCE;
    }

    @Override
    @SimplePropertyAttribute(name = "deletereason")
    public String getDeleteReason() {
        return dynamicObject.getString("deletereason");
    }

    @Override
    public void setDeleteReason(String deleteReason) {
        dynamicObject.set("deletereason", deleteReason);
    }

    /**
     * Copies seven fields but neither the id nor the delete reason. An update through
     * recordDynamicResource therefore keeps any delete reason already stored, and the id of a new
     * copy must be set separately.
     */
    @Override
    public void copyValues(DynamicResourceEntity dynamicResource) {
        setName(dynamicResource.getName());
        setType(dynamicResource.getType());
        setActivityId(dynamicResource.getActivityId());
        setActivityInstanceId(dynamicResource.getActivityInstanceId());
        setProcessInstanceId(dynamicResource.getProcessInstanceId());
        setProcessDefineId(dynamicResource.getProcessDefineId());
        setContent(dynamicResource.getContent());
    }
}
