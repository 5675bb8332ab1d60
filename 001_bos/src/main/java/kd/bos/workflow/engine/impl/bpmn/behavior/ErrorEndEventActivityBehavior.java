/*
 * Turns reaching the error end event into a BpmnError that is handed to ErrorPropagation at once.
 * Nothing is ever left along outgoing flows: the error is either taken by propagation or thrown
 * out of the command.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.helper.ErrorPropagation;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * An error end event: raises its error, which a boundary event around it catches; an error no
 * boundary catches fails the command.
 */
public class ErrorEndEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected EndEvent endEvent;
    protected ErrorEventDefinition errorEventDefinition;

    public ErrorEndEventActivityBehavior(EndEvent endEvent, ErrorEventDefinition errorEventDefinition) {
        this.endEvent = endEvent;
        this.errorEventDefinition = errorEventDefinition;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // The error carries the definition's own id and the end event's name.
        BpmnError error = new BpmnError(errorEventDefinition.getId(), endEvent.getName());
        // A false result means propagation did not take the error, and only then is it thrown.
        if (!ErrorPropagation.propagateError(error, (ExecutionEntity) execution, error)) {
            throw error;
        }
    }
}
