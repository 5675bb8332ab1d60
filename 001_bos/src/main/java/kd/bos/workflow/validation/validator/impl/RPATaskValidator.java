/*
 * Checks an RPA node through the base flow rules plus a required RPA process code. It collects the
 * node's bill, when one is set, as "bill" data for the data validators.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * RPA节点验证器: flows and the RPA process the node runs.
 */
public class RPATaskValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        validateBaseInfo(flowElement, errors, keyMap);
        // The RPA code only has to be non-empty; it is not added to the collected data.
        if (WfUtils.isEmpty(((RPATask) flowElement).getRpaProcCode())) {
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            error.setInfo(ResManager.loadKDString("RPA流程不能为空", "RPATaskValidator_0", "bos-wf-engine",
                    new Object[0]));
            errors.add(error);
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        // The bill comes from the node itself, not from a call activity as in BillTaskValidator.
        String entityNumber = ((RPATask) flowElement).getEntityNumber();
        // Unlike BillTaskValidator, an empty bill here is not an error; it is simply not
        // collected.
        if (WfUtils.isNotEmpty(entityNumber)) {
            ValidationInfo info = ValidatorUtil.buildValidationInfo(keyMap);
            info.setInfo(ResManager.loadKDString("单据", "MainProcessValidator_8", "bos-wf-engine", new Object[0]));
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, info));
        }
    }
}
