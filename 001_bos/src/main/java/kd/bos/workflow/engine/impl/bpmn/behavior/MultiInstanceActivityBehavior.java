package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Runs an activity several times (one instance per participant or collection item). Arriving at
 * the activity creates the instances; an instance runs the activity's own (inner) behaviour; an
 * instance leaving is counted by the subclass, which leaves the activity when it is done.
 */
public abstract class MultiInstanceActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected static final String NUMBER_OF_INSTANCES = "nrOfInstances";
    protected static final String LOOP_COUNTER = "loopCounter";

    protected Activity activity;
    protected AbstractBpmnActivityBehavior innerActivityBehavior;

    protected MultiInstanceActivityBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
        this.activity = activity;
        this.innerActivityBehavior = innerActivityBehavior;
        innerActivityBehavior.setMultiInstanceActivityBehavior(this);
    }

    @Override
    public void execute(DelegateExecution execution) {
        if (execution.getVariableLocal(LOOP_COUNTER) == null) {
            // Arriving at the activity: create the instances; with none, the activity is passed.
            if (createInstances(execution) == 0) {
                super.leave(execution);
            }
        } else {
            innerActivityBehavior.execute(execution);
        }
    }

    /**
     * Creates the instances of the activity for the arriving execution and returns their number.
     */
    protected abstract int createInstances(DelegateExecution execution);

    public AbstractBpmnActivityBehavior getInnerActivityBehavior() {
        return innerActivityBehavior;
    }
}
