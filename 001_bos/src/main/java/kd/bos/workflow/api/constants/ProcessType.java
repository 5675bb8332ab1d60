/*
 * Renaming a constant changes the stored name, so existing records would no longer match.
 */
package kd.bos.workflow.api.constants;

/**
 * The kind of a process: an approval flow or a business flow; the name is what the process
 * instance and task keep as their process type.
 */
public enum ProcessType {
    AuditFlow, BizFlow
}
