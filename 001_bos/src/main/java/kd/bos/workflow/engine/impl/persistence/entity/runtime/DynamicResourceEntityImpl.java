/*
 * Concrete stored dynamic-resource entity. All field access comes from
 * AbstractDynamicResourceEntity; this class only binds that access to the DYNAMICRESOURCE entity
 * type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractDynamicResourceEntity;

public class DynamicResourceEntityImpl extends AbstractDynamicResourceEntity implements DynamicResourceEntity {
    private static final long serialVersionUID = 1L;

    public DynamicResourceEntityImpl() {
    }

    public DynamicResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // This is the same constant the manager reports as its entity name.
        return EntityNumberConstant.DYNAMICRESOURCE;
    }
}
