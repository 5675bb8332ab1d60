package kd.bos.workflow.bpmn.model;

public class BillTask extends UserTask {

    protected BillCloseConfig billCloseConfig;

    public BillCloseConfig getBillCloseConfig() {
        return billCloseConfig;
    }

    protected CallActivity callActivity;

    public CallActivity getCallActivity() {
        return callActivity;
    }
}
