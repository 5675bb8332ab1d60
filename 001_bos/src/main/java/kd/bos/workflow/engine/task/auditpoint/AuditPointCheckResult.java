/*
 * Each constant carries a lowercase number string; getNumber returns it for text comparison.
 */
package kd.bos.workflow.engine.task.auditpoint;

/** The result of an audit point of a task: not checked yet, passed or failed. */
public enum AuditPointCheckResult {
    UNCONFIRMED("unconfirmed"),
    APPROVE("approve"),
    FAILED("failed");

    private final String number;

    AuditPointCheckResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
