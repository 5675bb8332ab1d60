package kd.bos.workflow.validation;

public class ExecDataValidatorImpl {
}
