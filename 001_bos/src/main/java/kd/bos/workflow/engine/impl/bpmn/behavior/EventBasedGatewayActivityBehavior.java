/*
 * The empty execute keeps the execution parked at the gateway; only the inherited trigger, fired
 * by the event that occurs, calls leave.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/** An event-based gateway: the execution waits here until one of the events after it occurs. */
public class EventBasedGatewayActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    @Override
    public void execute(DelegateExecution execution) {
        // waits: the event that occurs triggers the execution on
    }
}
