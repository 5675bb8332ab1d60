package kd.bos.workflow.bpmn.model;

public class SensitiveFieldInfo extends BaseElement {

    protected String isSensitiveChange;

    public String getIsSensitiveChange() {
        return isSensitiveChange;
    }

}
