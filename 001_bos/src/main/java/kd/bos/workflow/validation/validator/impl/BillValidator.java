package kd.bos.workflow.validation.validator.impl;

public class BillValidator {
}
