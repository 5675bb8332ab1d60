/*
 * Stores process variables as rows of the variable instance entity; all value handling comes from
 * AbstractVariableEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractVariableEntity;

public class VariableInstanceEntityImpl extends AbstractVariableEntity implements VariableInstanceEntity {
    private static final long serialVersionUID = 1L;

    public VariableInstanceEntityImpl() {
    }

    public VariableInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Same entity name as VariableInstanceEntityManagerImpl.getEntityName.
        return EntityNumberConstant.VARIABLEINST;
    }
}
