/*
 * Concrete execution that the manager creates and loads, built either empty or around a loaded
 * DynamicObject row, with all behaviour inherited from AbstractExecutionEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An execution kept in its row (wf_execution); its variables are written with it.
 */
public class ExecutionEntityImpl extends AbstractExecutionEntityImpl {
    private static final long serialVersionUID = 1L;

    public ExecutionEntityImpl() {
    }

    public ExecutionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
