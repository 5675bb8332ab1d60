package kd.bos.workflow.bpmn.model;

public class BillExceptionOp extends BaseElement {

    protected String oper;

    public String getOper() {
        return oper;
    }

    protected String opername;

    public String getOpername() {
        return opername;
    }

    protected String procaction;

    public String getProcaction() {
        return procaction;
    }

    protected String billnumber;

    public String getBillnumber() {
        return billnumber;
    }

}
