/*
 * Maps one bill operation to one process action as two strings. Both are null until set, and
 * nothing here checks their values.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;
import java.io.Serializable;

/**
 * What the process does (procaction) when an operation (oper) is done on its bill outside the flow.
 */
public class WFBillExceptionOp {

    private String oper;
    private String procaction;

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getProcaction() {
        return procaction;
    }

    public void setProcaction(String procaction) {
        this.procaction = procaction;
    }

    private static final long serialVersionUID = 1L;

}
