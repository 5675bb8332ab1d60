/*
 * Checks that a flow has both ends set and collects the data its condition rules name; it does not
 * call validateBaseInfo.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 连线验证器: a flow joins two nodes; the data its condition names is collected.
 */
public class SequenceFlowValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        SequenceFlow flow = (SequenceFlow) flowElement;
        // One error covers either or both missing ends, so a flow with neither end set still
        // reports only once.
        if (WfUtils.isEmpty(flow.getSourceRef()) || WfUtils.isEmpty(flow.getTargetRef())) {
            ValidatorUtil.addError(errors, keyMap, ResManager.loadKDString("连线必须连接两个节点", "SequenceFlowValidator_0",
                    "bos-wf-engine", new Object[0]));
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        SequenceFlow flow = (SequenceFlow) flowElement;
        // Flows without a condition collect nothing; the entity number argument is null, unlike in
        // CallActivityValidator, which passes its node's bill.
        if (flow.getConditionalRule() != null) {
            ValidatorUtil.collectValidationDatasFromConditionRules(process, flow.getConditionalRule().getEntryentity(),
                    validationDatas, keyMap, null);
        }
    }
}
