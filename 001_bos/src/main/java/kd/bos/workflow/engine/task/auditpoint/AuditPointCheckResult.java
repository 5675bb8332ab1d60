package kd.bos.workflow.engine.task.auditpoint;

/**
 * The result of an audit point check, as kept on the audit point instance: passed, failed, or not
 * yet confirmed by the approver (manual checks).
 */
public enum AuditPointCheckResult {

    APPROVE("approve"),
    FAILED("failed"),
    UNCONFIRMED("unconfirmed");

    private final String number;

    AuditPointCheckResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
