/*
 * A result with two flags, filled through the setters and read through isPass and isOver. A fresh
 * instance with nothing set means not passed and not over.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;

/**
 * What a custom business-model plugin decides for a joint approval: whether it passes, and whether
 * the vote is over (else the remaining approvers still decide).
 */
public class CustomizedAuditResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean pass;
    private boolean over;

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }
}
