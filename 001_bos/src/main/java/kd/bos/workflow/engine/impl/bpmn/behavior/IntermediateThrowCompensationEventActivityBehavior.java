/*
 * Keeps the throw event and its compensation definition without overriding execute or trigger, so
 * reaching the event only queues its outgoing flows through the inherited leave; nothing here
 * starts a compensation itself.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.ThrowEvent;

/**
 * A throw event for compensation: the compensation itself is run by the compensation boundary
 * events of the nodes (see BoundaryCompensationHelper); the event passes on.
 */
public class IntermediateThrowCompensationEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected ThrowEvent throwEvent;
    protected CompensateEventDefinition compensateEventDefinition;

    public IntermediateThrowCompensationEventActivityBehavior(ThrowEvent throwEvent,
            CompensateEventDefinition compensateEventDefinition) {
        this.throwEvent = throwEvent;
        this.compensateEventDefinition = compensateEventDefinition;
    }
}
