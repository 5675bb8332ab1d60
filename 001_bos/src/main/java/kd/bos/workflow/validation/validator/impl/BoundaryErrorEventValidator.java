/*
 * Checks a boundary event with its own two rules instead of validateBaseInfo: it must name the
 * node it is attached to and have at least one outgoing flow. The rules are checked independently,
 * so one event can yield two errors.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 边界节点验证器: the event hangs on a node and leads on by a flow; it names no data.
 */
public class BoundaryErrorEventValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        BoundaryEvent event = (BoundaryEvent) flowElement;
        if (WfUtils.isEmpty(event.getAttachedToRefId())) {
            // The key map here is the per-validator copy built by ExecBaseElementValidatorImpl, so
            // the error carries this element's object info.
            ValidatorUtil.addError(errors, keyMap, ResManager.loadKDString("边界事件必须附着在节点上", "BoundaryErrorEventValidator_0",
                    "bos-wf-engine", new Object[0]));
        }
        // Null and empty outgoing lists are treated alike; incoming flows are not checked here.
        if (event.getOutgoingFlows() == null || event.getOutgoingFlows().isEmpty()) {
            ValidatorUtil.addError(errors, keyMap, ResManager.loadKDString("必须有离开的连线", "BaseElementValidatorImpl_13",
                    "bos-wf-engine", new Object[0]));
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        // A boundary event names no bill, user or interface of its own.
    }
}
