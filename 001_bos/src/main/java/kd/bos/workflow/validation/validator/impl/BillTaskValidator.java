/*
 * Checks a bill node: the base flow rules plus a required bill number on its call activity. For
 * nodes that pass, it hands that bill number on as "bill" data so the data validators can confirm
 * it exists.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据节点验证器: flows and the bill the node creates.
 */
public class BillTaskValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        validateBaseInfo(flowElement, errors, keyMap);
        CallActivity callActivity = ((BillTask) flowElement).getCallActivity();
        // A missing call activity and an empty entity number give the same error, whose text says
        // the bill cannot be empty.
        if (callActivity == null || WfUtils.isEmpty(callActivity.getEntityNumber())) {
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            error.setInfo(ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3", "bos-wf-engine",
                    new Object[0]));
            errors.add(error);
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        CallActivity callActivity = ((BillTask) flowElement).getCallActivity();
        // This is exactly the inverse of the condition in validate, so a node gets either the
        // empty-bill error or a bill data entry, never both and never neither.
        if (callActivity != null && WfUtils.isNotEmpty(callActivity.getEntityNumber())) {
            ValidationInfo info = ValidatorUtil.buildValidationInfo(keyMap);
            info.setInfo(ResManager.loadKDString("单据", "MainProcessValidator_8", "bos-wf-engine", new Object[0]));
            // The kind string "bill" and the number are handed to ValidatorUtil, together with the
            // labelled info.
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", callActivity.getEntityNumber(), info));
        }
    }
}
