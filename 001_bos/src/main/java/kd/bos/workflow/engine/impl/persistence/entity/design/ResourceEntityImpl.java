package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ResourceEntityImpl extends AbstractEntity implements ResourceEntity {
    private static final long serialVersionUID = 1L;

    public ResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
