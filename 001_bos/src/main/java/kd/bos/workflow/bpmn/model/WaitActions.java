package kd.bos.workflow.bpmn.model;

import java.util.List;

public class WaitActions extends BaseElement {

    protected String closeEvent;

    public String getCloseEvent() {
        return closeEvent;
    }

    protected List<WaitCloseOperation> operations;

    public List<WaitCloseOperation> getOperations() {
        return operations;
    }

}
