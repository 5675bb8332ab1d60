package kd.bos.workflow.validation.validator;

public class ValidatorImpl {
}
