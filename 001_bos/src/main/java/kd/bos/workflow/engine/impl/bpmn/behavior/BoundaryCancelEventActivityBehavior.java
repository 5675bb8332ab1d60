package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.engine.delegate.DelegateExecution;

/** A cancel boundary event: it always interrupts the node it is attached to. */
public class BoundaryCancelEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected CancelEventDefinition cancelEventDefinition;

    public BoundaryCancelEventActivityBehavior(CancelEventDefinition cancelEventDefinition) {
        super(null, true);
        this.cancelEventDefinition = cancelEventDefinition;
    }

    /** The factory gives only the definition: the boundary event is the element the triggered execution stands on. */
    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        boundaryEvent = (BoundaryEvent) execution.getCurrentFlowElement();
        super.trigger(execution, signalName, signalData);
    }
}
