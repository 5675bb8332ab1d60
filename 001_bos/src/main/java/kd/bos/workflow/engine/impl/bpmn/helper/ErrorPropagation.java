/*
 * Runs when a node raises a BpmnError. It first asks BoundaryCompensationHelper to start
 * compensation, and only if that declines does it walk from the execution up through its parents,
 * looking for an activity with an error boundary event. On a match, the execution at that level is
 * moved onto the boundary event and the agenda is told to leave it through the event's outgoing
 * flows.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Hands a business error raised at a node to the boundary events that catch it: a compensation
 * boundary set up for the error's code first, else an error boundary event of the node or of a
 * scope around it, through which the execution leaves the node.
 */
public class ErrorPropagation {

    private ErrorPropagation() {
    }

    /** Whether a boundary event caught the error; the caller rethrows the cause otherwise. */
    public static boolean propagateError(BpmnError error, ExecutionEntity execution, Exception cause) {
        if (BoundaryCompensationHelper.triggerCompensation(error, execution, Context.getCommandContext())) {
            return true;
        }
        // The walk goes outward one parent at a time, so the innermost scope with an error
        // boundary wins; any error boundary matches, whatever the error's code.
        for (ExecutionEntity current = execution; current != null; current = current.getParent()) {
            BoundaryEvent boundaryEvent = findErrorBoundaryEvent(current.getCurrentFlowElement());
            if (boundaryEvent != null) {
                current.setCurrentFlowElement(boundaryEvent);
                Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(current, true);
                return true;
            }
        }
        return false;
    }

    private static BoundaryEvent findErrorBoundaryEvent(FlowElement element) {
        if (!(element instanceof Activity)) {
            return null;
        }
        // Returns the first boundary event, in model order, that has an error definition among its
        // definitions; non-activities and activities without one give null.
        for (BoundaryEvent boundaryEvent : ((Activity) element).getBoundaryEvents()) {
            for (EventDefinition definition : boundaryEvent.getEventDefinitions()) {
                if (definition instanceof ErrorEventDefinition) {
                    return boundaryEvent;
                }
            }
        }
        return null;
    }
}
