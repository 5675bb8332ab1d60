/*
 * Checks a call activity: the base flow rules plus a required target, chosen by how the call is
 * made. It also collects the node's bill and the data named by its skip condition rules, for the
 * data validators.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 子流程验证器: flows, the called process (by operation: its address key), its bill and the data of its skip condition.
 */
public class CallActivityValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        validateBaseInfo(flowElement, errors, keyMap);
        CallActivity callActivity = (CallActivity) flowElement;
        // a call by operation (processAddress) is addressed by its address key, any other names its process
        if (WfUtils.isEmpty("processAddress".equalsIgnoreCase(callActivity.getCalledWay()) ? callActivity.getAddressKey()
                : callActivity.getCallProcessNumber())) {
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            error.setInfo(ResManager.loadKDString("子流程不能为空", "CallActivityValidator_0", "bos-wf-engine",
                    new Object[0]));
            errors.add(error);
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        CallActivity callActivity = (CallActivity) flowElement;
        String entityNumber = callActivity.getEntityNumber();
        // The bill is collected only when set; an empty number adds no bill entry but still lets
        // the skip condition be collected.
        if (WfUtils.isNotEmpty(entityNumber)) {
            ValidationInfo info = ValidatorUtil.buildValidationInfo(keyMap);
            info.setInfo(ResManager.loadKDString("单据", "MainProcessValidator_8", "bos-wf-engine", new Object[0]));
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, info));
        }
        if (callActivity.getSkipCondition() != null) {
            // The node's entity number is passed even when it is empty, whereas
            // SequenceFlowValidator passes null in this place.
            ValidatorUtil.collectValidationDatasFromConditionRules(process,
                    callActivity.getSkipCondition().getEntryentity(), validationDatas, keyMap, entityNumber);
        }
    }
}
