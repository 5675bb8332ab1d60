package kd.bos.workflow.validation.validator.impl;

/**
 * 影像节点验证器: an image upload node is a user task and is checked as one.
 */
public class SSCImageUploadValidator extends UserTaskValidator {
}
