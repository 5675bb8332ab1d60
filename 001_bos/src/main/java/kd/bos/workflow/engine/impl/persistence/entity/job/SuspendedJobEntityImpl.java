/*
 * A suspended-job record over a DynamicObject. Unlike the timer and general job classes, its type
 * name is always the SUSPENDJOB constant, whatever the backing object is.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.EntityNumberConstant;

public class SuspendedJobEntityImpl extends AbstractJobEntityImpl implements SuspendedJobEntity {

    public SuspendedJobEntityImpl() {
    }

    public SuspendedJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return EntityNumberConstant.SUSPENDJOB;
    }
}
