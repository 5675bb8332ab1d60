package kd.bos.workflow.bpmn.model;

public class AutoTask extends Task {

    protected String entityId;

    public String getEntityId() {
        return entityId;
    }

}
