/*
 * Checks a start node. validate adds a single error through ValidatorUtil.addError, described by
 * the key map, when the node has no outgoing flow. collectValidationDatas adds nothing, so start
 * nodes never feed data items to the later data checks.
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
 * 开始节点验证器: the start node leads on by at least one flow; it names no data.
 */
public class StartSignalEventValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        // The cast needs a flow node; any other element throws ClassCastException.
        FlowNode node = (FlowNode) flowElement;
        // A null flow list and an empty one are treated alike.
        if (node.getOutgoingFlows() == null || node.getOutgoingFlows().isEmpty()) {
            ValidatorUtil.addError(errors, keyMap, ResManager.loadKDString("必须有离开的连线", "BaseElementValidatorImpl_13",
                    "bos-wf-engine", new Object[0]));
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        // The start node names no bill, user or interface of its own.
    }
}
