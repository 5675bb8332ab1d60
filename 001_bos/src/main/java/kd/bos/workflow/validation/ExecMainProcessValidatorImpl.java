/*
 * Composite that runs each main-process validator fully, validate and then collect data, before
 * the next validator starts, gathering every error into one new list.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.validation.validator.MainProcessValidatorImpl;

/** Runs every validator of its set on the main process and lets each collect its data. */
public class ExecMainProcessValidatorImpl implements ExecMainProcessValidator {

    private final List<MainProcessValidatorImpl> validators = new ArrayList<>();

    public void addValidatorSet(List<MainProcessValidatorImpl> validatorSet) {
        validators.addAll(validatorSet);
    }

    @Override
    public List<ValidationError> validate(Process process, List<ValidationData> validationDatas,
            Map<String, Object> keyMap) {
        List<ValidationError> errors = new ArrayList<>();
        for (MainProcessValidatorImpl validator : validators) {
            // Unlike the element composite, the caller's key map is passed as is, so any change a
            // validator makes to it is seen by later validators and by the caller.
            validator.validate(process, errors, keyMap);
            validator.collectValidationDatas(process, validationDatas, keyMap);
        }
        return errors;
    }
}
