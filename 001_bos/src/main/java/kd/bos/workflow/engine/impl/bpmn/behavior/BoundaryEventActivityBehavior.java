/*
 * Keeps a boundary event's execution waiting until trigger is called. For an interrupting event,
 * trigger then deletes the sibling executions standing on the attached node before leaving.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;

/**
 * A boundary event: its execution waits on the node it is attached to; when the event occurs it is
 * triggered and leaves, and an interrupting event first ends the executions of that node.
 */
public class BoundaryEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected BoundaryEvent boundaryEvent;
    protected boolean interrupting;

    public BoundaryEventActivityBehavior(BoundaryEvent boundaryEvent, boolean interrupting) {
        this.boundaryEvent = boundaryEvent;
        this.interrupting = interrupting;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // waits for its event
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        // All three conditions must hold. A non-interrupting event, one built without a boundary
        // event, or one with no parent execution just leaves, and the attached node keeps running.
        if (interrupting && boundaryEvent != null && executionEntity.getParent() != null) {
            ExecutionEntityManager executionEntityManager = Context.getCommandContext().getExecutionEntityManager();
            for (ExecutionEntity sibling : executionEntityManager
                    .findChildExecutionsByParentExecutionId(executionEntity.getParent().getId())) {
                // Siblings are the parent's children. The event's own execution is skipped, and
                // only executions whose activity is the attached node are deleted, with the reason
                // "boundaryEvent".
                if (!sibling.getId().equals(executionEntity.getId())
                        && boundaryEvent.getAttachedToRefId().equals(sibling.getActivityId())) {
                    executionEntityManager.deleteExecutionAndRelatedData(sibling, "boundaryEvent", false);
                }
            }
        }
        // Leaves only after the deletion, so the attached node's executions are gone before the
        // outgoing flow runs.
        leave(execution);
    }
}
