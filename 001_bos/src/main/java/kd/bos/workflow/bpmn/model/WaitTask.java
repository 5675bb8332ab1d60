package kd.bos.workflow.bpmn.model;

public class WaitTask extends Task {

    protected String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    protected TimingModel timingModel;

    public TimingModel getTimingModel() {
        return timingModel;
    }

}
