/*
 * Keeps a history variable in its own entity type while sharing all value storage with the runtime
 * variable through AbstractVariableEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractVariableEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;

public class HistoricVariableInstanceEntityImpl extends AbstractVariableEntity implements HistoricVariableInstanceEntity {
    private static final long serialVersionUID = 1L;

    public HistoricVariableInstanceEntityImpl() {
    }

    public HistoricVariableInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return EntityNumberConstant.HIVARIABLEINST;
    }

    @Override
    public void copyValue(VariableInstanceEntity variable) {
        // The cast means the runtime variable must extend AbstractVariableEntity; any other
        // implementation of the interface fails here with a ClassCastException.
        copyFrom((AbstractVariableEntity) variable);
    }
}
