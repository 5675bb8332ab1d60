/*
 * Composite that applies a list of element validators, in insertion order, to one flow element. It
 * funnels all their errors into one new list and all their collected data into the caller's list.
 * For each validator, the object info is built first, then validation runs, then data is
 * collected, so both later steps see what buildObjectInfo wrote.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;

/**
 * Runs every validator of its set on one element: each builds the element's object info into its
 * own copy of the key map, validates and collects the element's data.
 */
public class ExecBaseElementValidatorImpl implements ExecBaseElementValidator {

    /**
     * Filled only by addValidatorSet; the order of addition is the order the validators run.
     */
    private final List<BaseElementValidatorImpl> validators = new ArrayList<>();

    public void addValidatorSet(List<BaseElementValidatorImpl> validatorSet) {
        validators.addAll(validatorSet);
    }

    @Override
    public List<ValidationError> validate(Process process, FlowElement element, List<ValidationData> validationDatas,
            Map<String, Object> keyMap) {
        List<ValidationError> errors = new ArrayList<>();
        for (BaseElementValidatorImpl validator : validators) {
            // Because the map is rebuilt per validator, whatever one validator's buildObjectInfo
            // writes never reaches the next validator or the caller's map; a null key map simply
            // starts each copy empty.
            Map<String, Object> objectInfo = keyMap == null ? new HashMap<>() : new HashMap<>(keyMap);
            validator.buildObjectInfo(element, objectInfo);
            validator.validate(element, errors, objectInfo);
            validator.collectValidationDatas(process, element, validationDatas, objectInfo);
        }
        return errors;
    }
}
