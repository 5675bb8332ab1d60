package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

public class WFBillExceptionOp implements Serializable {

    private static final long serialVersionUID = 1L;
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
}
