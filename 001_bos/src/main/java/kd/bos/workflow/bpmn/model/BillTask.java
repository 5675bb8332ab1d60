package kd.bos.workflow.bpmn.model;

public class BillTask extends Task {

    protected BillCloseConfig billCloseConfig;

    public BillCloseConfig getBillCloseConfig() {
        return billCloseConfig;
    }

    protected CallActivity callActivity;

    public CallActivity getCallActivity() {
        return callActivity;
    }

    protected String operationStr;

    public String getOperationStr() {
        return operationStr;
    }

    protected String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    protected boolean allowSendTodo;

    public boolean isAllowSendTodo() {
        return allowSendTodo;
    }

    protected boolean allowTransfer;

    public boolean isAllowTransfer() {
        return allowTransfer;
    }

    protected String floatLayerBillSummary;

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

}
