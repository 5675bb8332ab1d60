package kd.bos.workflow.validation.validator;

/** Base of every process validator. */
public abstract class ValidatorImpl {
}
