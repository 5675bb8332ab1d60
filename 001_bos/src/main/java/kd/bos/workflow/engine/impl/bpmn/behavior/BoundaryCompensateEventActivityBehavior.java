/*
 * Stores the compensation definition on top of the base boundary behaviour; waiting and triggering
 * are inherited unchanged.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;

/** A compensation boundary event: it occurs when the node it is attached to is compensated. */
public class BoundaryCompensateEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected CompensateEventDefinition compensateEventDefinition;

    public BoundaryCompensateEventActivityBehavior(BoundaryEvent boundaryEvent, CompensateEventDefinition compensateEventDefinition, boolean interrupting) {
        super(boundaryEvent, interrupting);
        this.compensateEventDefinition = compensateEventDefinition;
    }
}
