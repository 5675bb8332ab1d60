/*
 * Looks up the execution's current element and hands the execution to its behaviour's trigger;
 * this operation plans nothing itself. A sequence flow, or a node whose behaviour is not
 * triggerable, stops the command with an engine error naming the execution and its activity id.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.delegate.TriggerableActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Wakes an execution that waits at its node: the node's behaviour is triggered and decides how
 * the execution goes on.
 */
public class TriggerExecutionOperation extends AbstractOperation {

    public TriggerExecutionOperation(CommandContext commandContext, ExecutionEntity execution) {
        super(commandContext, execution);
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        // A sequence flow has no behaviour, so it is treated like a node that cannot be triggered.
        Object behavior = currentFlowElement instanceof FlowNode ? ((FlowNode) currentFlowElement).getBehavior() : null;
        if (!(behavior instanceof TriggerableActivityBehavior)) {
            throw new WFException(WFErrorCode.engineError(), "execution " + execution.getId()
                    + " waits at an element that cannot be triggered: " + execution.getCurrentActivityId());
        }
        ((TriggerableActivityBehavior) behavior).trigger(execution, null, null);
    }
}
