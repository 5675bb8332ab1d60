/*
 * Applies only the inherited validateBaseInfo check and contributes no data; it holds no state and
 * does no cast, so any element can be passed.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;

/**
 * 基本验证器: a node is entered and left by its flows; it names no data.
 */
public class BasicValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        // Whatever validateBaseInfo reports is the whole result for this element.
        validateBaseInfo(flowElement, errors, keyMap);
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        // Only the flows are checked here; the node kinds collect their own data.
    }
}
