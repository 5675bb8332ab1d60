package kd.bos.workflow.validation;

public class ExecBaseElementValidatorImpl {
}
