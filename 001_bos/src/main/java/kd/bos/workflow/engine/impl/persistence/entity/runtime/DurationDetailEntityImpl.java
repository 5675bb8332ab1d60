/*
 * Wraps a duration-detail record with no typed accessors of its own; only its type name,
 * DURATIONDETAIL, is supplied, matching DurationDetailEntityManagerImpl.getEntityName so both
 * address the same records.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DurationDetailEntityImpl extends AbstractEntity implements DurationDetailEntity {

    private static final long serialVersionUID = 1L;

    public DurationDetailEntityImpl() {
    }

    public DurationDetailEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return EntityNumberConstant.DURATIONDETAIL;
    }
}
