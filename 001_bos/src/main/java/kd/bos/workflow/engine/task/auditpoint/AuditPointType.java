/*
 * Each constant carries a lowercase number string returned by getNumber.
 */
package kd.bos.workflow.engine.task.auditpoint;

/** How an audit point is checked: by a business rule when the task is made, or by the approver. */
public enum AuditPointType {
    AUTOMATICCHECKS("automaticchecks"),
    MANUALCHECKS("manualchecks");

    private final String number;

    AuditPointType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
