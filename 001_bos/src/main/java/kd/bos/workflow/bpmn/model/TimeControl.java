package kd.bos.workflow.bpmn.model;

public class TimeControl extends BaseElement {

    protected String controlType;

    public String getControlType() {
        return controlType;
    }

    protected String operation;

    public String getOperation() {
        return operation;
    }

    protected String timeType;

    public String getTimeType() {
        return timeType;
    }

    protected String duration;

    public String getDuration() {
        return duration;
    }

}
