/*
 * Checks a wait node with the inherited base checks only. When the node names a bill, it also adds
 * one bill data item, labelled with the bill text, which goes to the collator's bill list.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 等待节点验证器: flows and the bill the node waits on.
 */
public class WaitTaskValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        validateBaseInfo(flowElement, errors, keyMap);
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        // The cast needs a WaitTask. An empty bill number adds no data and no error, because
        // validate does not check the bill.
        String entityNumber = ((WaitTask) flowElement).getEntityNumber();
        if (WfUtils.isNotEmpty(entityNumber)) {
            // The info starts from the key map's description; its text is then replaced by the
            // bill label.
            ValidationInfo info = ValidatorUtil.buildValidationInfo(keyMap);
            info.setInfo(ResManager.loadKDString("单据", "MainProcessValidator_8", "bos-wf-engine", new Object[0]));
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, info));
        }
    }
}
