/*
 * Checks an end node only for an incoming flow, without validateBaseInfo, so having no outgoing
 * flow is never reported; it collects no data.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 结束节点验证器: the end node is reached by at least one flow; it names no data.
 */
public class EndNoneEventValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        // The element is cast to FlowNode, so anything else passed here throws ClassCastException.
        FlowNode node = (FlowNode) flowElement;
        // A null list and an empty list both give the same single error.
        if (node.getIncomingFlows() == null || node.getIncomingFlows().isEmpty()) {
            ValidatorUtil.addError(errors, keyMap, ResManager.loadKDString("必须有进入的连线", "BaseElementValidatorImpl_12",
                    "bos-wf-engine", new Object[0]));
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        // The end node names no bill, user or interface of its own.
    }
}
