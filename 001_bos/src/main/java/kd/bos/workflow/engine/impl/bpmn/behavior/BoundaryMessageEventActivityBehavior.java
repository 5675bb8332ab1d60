/*
 * Stores the message definition on top of the base boundary behaviour; waiting, triggering and
 * interruption are inherited.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;

/** A message boundary event: it occurs when its message arrives. */
public class BoundaryMessageEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected MessageEventDefinition messageEventDefinition;

    public BoundaryMessageEventActivityBehavior(BoundaryEvent boundaryEvent, MessageEventDefinition messageEventDefinition, boolean interrupting) {
        super(boundaryEvent, interrupting);
        this.messageEventDefinition = messageEventDefinition;
    }
}
