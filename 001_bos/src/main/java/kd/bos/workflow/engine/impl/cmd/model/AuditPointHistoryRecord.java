/*
 * Plain serializable bean holding three strings for the approval record: each getter returns what
 * its setter stored, with no checks or defaults, and every field stays null until set.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

/**
 * One checked audit point of a node as the approval record shows it: what was checked, the result
 * and, when it failed, why.
 */
public class AuditPointHistoryRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String displayName;

    /**
     * Kept as free text; no values are fixed here.
     */
    private String checkResult;

    /**
     * Only filled in when a caller sets it.
     */
    private String failedReason;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }
}
