package kd.bos.workflow.engine.impl.bpmn.behavior;

/** A gateway that only joins or splits the flow: the execution passes it along the flows whose conditions hold. */
public class WarpGatewayActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;
}
