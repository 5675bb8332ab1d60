/*
 * Four name-only constants; renaming one changes the variable name it stands for.
 */
package kd.bos.workflow.api.constants;

/**
 * The parts of a handled task's result; each name is the task variable that holds it.
 */
public enum WFTaskResultEnum {
    auditNumber, auditName, auditType, auditMessage
}
