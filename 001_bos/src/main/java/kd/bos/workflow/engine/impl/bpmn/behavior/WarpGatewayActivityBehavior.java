package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

/** A gateway that only joins or splits the flow: the execution passes it along the flows whose conditions hold. */
public class WarpGatewayActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    /** The node's own behaviour that this gateway wraps. */
    protected ActivityBehavior activityBehavior;

    public ActivityBehavior getActivityBehavior() {
        return activityBehavior;
    }

    public void setActivityBehavior(ActivityBehavior activityBehavior) {
        this.activityBehavior = activityBehavior;
    }
}
