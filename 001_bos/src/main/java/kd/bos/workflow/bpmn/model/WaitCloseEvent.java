package kd.bos.workflow.bpmn.model;

public class WaitCloseEvent extends Event {
    protected String condition;

    public String getCondition() {
        return condition;
    }

}
