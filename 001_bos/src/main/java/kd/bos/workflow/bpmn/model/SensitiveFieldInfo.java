package kd.bos.workflow.bpmn.model;

public class SensitiveFieldInfo extends BaseElement {

    protected boolean isSensitiveChange;

    public boolean getIsSensitiveChange() {
        return isSensitiveChange;
    }

}
