/*
 * A mutable, serializable holder for one item's outcome; BatchOperateResult lists these, so the
 * class must stay serializable.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;

/**
 * The result of an operation on one task or process: its type, status (success or failed) and message.
 */
public class OperateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String operateType;
    /**
     * A plain string, not an enum, so callers compare the text themselves.
     */
    private String operateStatus;
    private String operateMsg;

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getOperateStatus() {
        return operateStatus;
    }

    public void setOperateStatus(String operateStatus) {
        this.operateStatus = operateStatus;
    }

    public String getOperateMsg() {
        return operateMsg;
    }

    public void setOperateMsg(String operateMsg) {
        this.operateMsg = operateMsg;
    }
}
