/*
 * One agenda step for a single instance execution of a multi-instance node, whose parent execution
 * is the node's root. It first unwraps the node's behaviour from a join wrapper and rejects
 * anything else that is not multi-instance. It then links the instance to an activity history
 * record, and only after that runs the start listeners and the inner behaviour. Because of this
 * order, the listeners already see a recorded activity.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs one instance of a multi-instance node: its activity history, the start listeners, then the
 * node's own (inner) behaviour on the instance execution.
 */
public class ContinueMultiInstanceOperation extends AbstractOperation {

    public ContinueMultiInstanceOperation(CommandContext commandContext, ExecutionEntity execution) {
        super(commandContext, execution);
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        // An element that is not a flow node gives a null behaviour and so ends in the exception
        // below.
        Object behavior = currentFlowElement instanceof FlowNode ? ((FlowNode) currentFlowElement).getBehavior() : null;
        if (behavior instanceof WarpGatewayActivityBehavior) {
            // a join's node keeps its own behaviour inside the join's
            behavior = ((WarpGatewayActivityBehavior) behavior).getActivityBehavior();
        }
        // The error names both the execution and the activity it stands on.
        if (!(behavior instanceof MultiInstanceActivityBehavior)) {
            throw new WFException(WFErrorCode.engineError(), "execution " + execution.getId()
                    + " is not an instance of a multi-instance node: " + execution.getCurrentActivityId());
        }
        // the instance enters the node under its name from the flow its root took to it, with a history of its own;
        // the first takes over the root's record of the node, so the node has no record without a handler beside
        // its instances' (the process window lists each record's handler) and the flow leaving it starts at one
        ExecutionEntity root = execution.getParent();
        // A root without a current activity instance id gives no record, which sends the instance
        // to the branch that records a start of its own.
        HistoricActivityInstanceEntity node = root.getCurrentActInstId() == null ? null
                : commandContext.getHistoricActivityInstanceEntityManager().findById(root.getCurrentActInstId());
        execution.setActivityName(root.getActivityName());
        // The root's record is taken over only while it still belongs to the root. For example,
        // root 100's record moves to instance 201; instance 202 then sees execution 201 on the
        // record, not 100, and records its own start.
        if (node != null && root.getId().equals(node.getExecutionId())) {
            node.setExecutionId(execution.getId());
            commandContext.getHistoricActivityInstanceEntityManager().update(node);
            execution.setCurrentActInstId(node.getId());
        } else {
            // With no root record, null is stored before the start is recorded.
            execution.setCurrentActInstId(node == null ? null : node.getSourceElementId());
            commandContext.getHistoryManager().recordActivityStart(execution);
        }
        // The cast holds because a multi-instance behaviour was found only on a FlowNode.
        executeExecutionListeners((FlowNode) currentFlowElement, "start");
        // The inner behaviour runs on the instance execution; the multi-instance wrapper itself is
        // not executed here.
        ActivityBehavior innerActivityBehavior = ((MultiInstanceActivityBehavior) behavior).getInnerActivityBehavior();
        innerActivityBehavior.execute(execution);
    }
}
