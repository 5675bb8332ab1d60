package kd.bos.workflow.bpmn.model.basedata;

public class BaseDataRecord {

    private String flowElement;

    public String getFlowElement() {
        return flowElement;
    }

    private String key;

    public String getKey() {
        return key;
    }
}
