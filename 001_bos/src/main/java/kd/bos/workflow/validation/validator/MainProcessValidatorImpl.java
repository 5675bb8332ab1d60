/*
 * Base for process-level validators; ExecMainProcessValidatorImpl calls validate and then
 * collectValidationDatas on each, passing the same key map to both.
 */
package kd.bos.workflow.validation.validator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;

/** A validator of the main process as a whole. */
public abstract class MainProcessValidatorImpl extends ValidatorImpl {

    public abstract void validate(Process mainProcess, List<ValidationError> errors, Map<String, Object> keyMapIn);

    /**
     * Adds entries to the caller's list instead of returning data.
     */
    public abstract void collectValidationDatas(Process mainProcess, List<ValidationData> validationDatas,
            Map<String, Object> keyMapIn);
}
