/*
 * User task nodes reuse the inherited type and task-creation checks unchanged.
 */
package kd.bos.workflow.validator;

public class UserTaskValidator extends AbstractTaskNodeValidator {
}
