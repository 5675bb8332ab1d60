/*
 * Every exit goes through the agenda: execute and trigger both call leave, which plans a
 * take-outgoing-flows operation on the execution instead of moving it at once. Subclasses override
 * execute to wait or to do work, and call leave or leaveIgnoreConditions later.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.TriggerableActivityBehavior;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Base of the node behaviours: by default a node is passed straight through, and a node that was
 * waiting goes on when it is triggered. Leaving takes the outgoing sequence flows whose conditions
 * hold.
 */
public abstract class FlowNodeActivityBehavior implements TriggerableActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the logger is kept out of the behaviour's serialized form.
     */
    protected transient Log logger = LogFactory.getLog(getClass());

    @Override
    public void execute(DelegateExecution execution) {
        leave(execution);
    }

    public void leave(DelegateExecution execution) {
        Context.getAgenda().planTakeOutgoingSequenceFlowsOperation((ExecutionEntity) execution, true);
    }

    public void leaveIgnoreConditions(DelegateExecution execution) {
        // The same plan as leave, with the flag set to false.
        Context.getAgenda().planTakeOutgoingSequenceFlowsOperation((ExecutionEntity) execution, false);
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        leave(execution);
    }
}
