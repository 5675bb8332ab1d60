/*
 * Stores the signal definition and the signal model on top of the base boundary behaviour, which
 * does the waiting, triggering and interrupting.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.Signal;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;

/** A signal boundary event: it occurs when its signal is thrown. */
public class BoundarySignalEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected SignalEventDefinition signalEventDefinition;
    /**
     * The signal model is held separately from its event definition and is passed in by the
     * caller.
     */
    protected Signal signal;

    public BoundarySignalEventActivityBehavior(BoundaryEvent boundaryEvent, SignalEventDefinition signalEventDefinition,
            Signal signal, boolean interrupting) {
        super(boundaryEvent, interrupting);
        this.signalEventDefinition = signalEventDefinition;
        this.signal = signal;
    }
}
