/*
 * A mutable, serializable holder that batch operations fill in and return. Since it implements
 * Serializable, every field type, including the OperateResult entries, must stay serializable.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.List;

/**
 * The result of an operation on several tasks or processes: the counts, the message of a failed
 * check and each single result.
 */
public class BatchOperateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null unless a check failed; set separately from the per-item results.
     */
    private String validateMsg;
    /**
     * The counts are stored as given and never recomputed from operateResults, so whoever fills
     * this object keeps them in step.
     */
    private int sucessCount;
    private int failedCount;
    /**
     * Null until set; the list is kept as passed, not copied.
     */
    private List<OperateResult> operateResults;

    public String getValidateMsg() {
        return validateMsg;
    }

    public void setValidateMsg(String validateMsg) {
        this.validateMsg = validateMsg;
    }

    public int getSucessCount() {
        return sucessCount;
    }

    public void setSucessCount(int sucessCount) {
        this.sucessCount = sucessCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public List<OperateResult> getOperateResults() {
        return operateResults;
    }

    public void setOperateResults(List<OperateResult> operateResults) {
        this.operateResults = operateResults;
    }
}
