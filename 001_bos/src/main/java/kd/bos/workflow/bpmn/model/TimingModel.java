package kd.bos.workflow.bpmn.model;

public class TimingModel extends BaseElement {

    protected String event;

    public String getEvent() {
        return event;
    }

    protected String condition;

    public String getCondition() {
        return condition;
    }

    protected String type;

    public String getType() {
        return type;
    }

    protected String duration;

    public String getDuration() {
        return duration;
    }

    protected int calendarUnit;

    public int getCalendarUnit() {
        return calendarUnit;
    }

}
