/*
 * Each constant carries its own name as its value, so getValue and name() return the same text;
 * for example, reject gives "reject".
 */
package kd.bos.workflow.api.constants;

/**
 * The result type of an approval decision, as the task's auditType variable holds it.
 */
public enum WFAuditResultTypeEnum {
    approve("approve"), reject("reject"), terminate("terminate");

    private final String value;

    WFAuditResultTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
