package kd.bos.workflow.validation.validator.util;

public class ValidatorUtil {
}
