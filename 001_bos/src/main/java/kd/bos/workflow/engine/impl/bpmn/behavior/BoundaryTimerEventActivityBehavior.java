/*
 * Stores the timer definition on top of the base boundary behaviour; trigger, and with it
 * interruption, is inherited.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;

/** A timer boundary event: it occurs when its timer job fires. */
public class BoundaryTimerEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected TimerEventDefinition timerEventDefinition;

    public BoundaryTimerEventActivityBehavior(BoundaryEvent boundaryEvent, TimerEventDefinition timerEventDefinition, boolean interrupting) {
        super(boundaryEvent, interrupting);
        this.timerEventDefinition = timerEventDefinition;
    }
}
