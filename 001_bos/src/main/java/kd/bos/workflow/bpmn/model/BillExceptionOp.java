/*
 * Holds an operation with its name, a process action and a bill number. oper, opername and
 * procaction can be written, while billnumber has only a getter.
 */
package kd.bos.workflow.bpmn.model;

public class BillExceptionOp extends BaseElement {

    protected String oper;

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    protected String opername;

    public String getOpername() {
        return opername;
    }

    public void setOpername(String opername) {
        this.opername = opername;
    }

    protected String procaction;

    public String getProcaction() {
        return procaction;
    }

    public void setProcaction(String procaction) {
        this.procaction = procaction;
    }

    protected String billnumber;

    public String getBillnumber() {
        return billnumber;
    }

}
