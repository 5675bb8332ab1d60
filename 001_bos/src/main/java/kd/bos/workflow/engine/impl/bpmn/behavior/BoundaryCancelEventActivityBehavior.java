/*
 * Keeps the cancel definition and hands the base class no boundary event, with interrupting set to
 * true.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.CancelEventDefinition;

/** A cancel boundary event: it always interrupts the node it is attached to. */
public class BoundaryCancelEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected CancelEventDefinition cancelEventDefinition;

    public BoundaryCancelEventActivityBehavior(CancelEventDefinition cancelEventDefinition) {
        super(null, true);
        this.cancelEventDefinition = cancelEventDefinition;
    }
}
