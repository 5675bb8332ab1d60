/*
 * Audit task nodes get exactly the inherited type and task checks.
 */
package kd.bos.workflow.validator;

public class AuditTaskValidator extends AbstractTaskNodeValidator {
}
