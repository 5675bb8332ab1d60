/*
 * Deployment record with no fields of its own. Everything comes from AbstractEntity, and the class
 * only names its stored type through EntityNumberConstant.DEPLOYMENT.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DeploymentEntityImpl extends AbstractEntity implements DeploymentEntity {

    private static final long serialVersionUID = 1L;

    public DeploymentEntityImpl() {
    }

    public DeploymentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return EntityNumberConstant.DEPLOYMENT;
    }
}
