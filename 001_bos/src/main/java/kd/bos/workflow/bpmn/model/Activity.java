package kd.bos.workflow.bpmn.model;

public abstract class Activity extends FlowNode {

    protected boolean forCompensation;

    public boolean isForCompensation() {
        return forCompensation;
    }

    protected String boundaryEvents;

    public String getBoundaryEvents() {
        return boundaryEvents;
    }

}
