/*
 * YunzhijiaTask nodes are checked only by the inherited type and task checks.
 */
package kd.bos.workflow.validator;

public class YunzhijiaTaskValidator extends AbstractTaskNodeValidator {
}
