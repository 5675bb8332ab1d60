/*
 * Validates an approval task node of a BPMN model, read as an AuditTask, in two separate passes.
 * validate checks the node directly and appends errors: base info, a bill that is set and matches
 * the process bill, decision options and their reject settings, a non-empty operation string, and
 * an auto-circulate trigger that still names a decision option. collectValidationDatas checks each
 * reject option's target node against the process and the model. It emits condrule ValidationData
 * into a list for a later pass rather than errors. Both passes rely on the caller's key map, which
 * carries the process bill number and the BpmnModel.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 审批节点校验器
 */
public class SSCApproveTaskValidator extends BaseElementValidatorImpl {

    /**
     * Instance logger named after the runtime class. It is used only to record failures when
     * reject nodes cannot be computed.
     */
    private final Log logger = LogFactory.getLog(getClass());

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> validationErrors,
            Map<String, Object> keyMapIn) {

        // Runs on the caller's map before it is copied, so whatever buildObjectInfo puts there is
        // visible both to the caller and to the copy.
        super.buildObjectInfo(flowElement, keyMapIn);

        Map<String, Object> keyMap = new HashMap<>();// 复制传入的keyMap，不修改原对象
        keyMap.putAll(keyMapIn);
        // Errors built from this copy default to systemError. Warnings below override the type on
        // the error itself and leave the map unchanged.
        keyMap.put("infoType", "systemError");
        super.validateBaseInfo(flowElement, validationErrors, keyMap);

        // The element must be an AuditTask; any other type throws ClassCastException.
        AuditTask sscApproveTask = (AuditTask) flowElement;

        // 校验单据是否为空
        String objType = ResManager.loadKDString("\u57fa\u672c\u4fe1\u606f", "AuditTaskValidator_2",
                "bos-wf-engine", new Object[0]);
        String entityNumber = sscApproveTask.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            String info = ResManager.loadKDString("\u5355\u636e\u4e0d\u80fd\u4e3a\u7a7a", "AuditTaskValidator_3",
                    "bos-wf-engine", new Object[0]);
            validationError.setInfo(info);
            validationError.setObjType(objType);
            validationErrors.add(validationError);
        } else {
            // The process bill number from the caller's map. When it is empty, the node's bill is
            // not compared.
            String entraBill = (String) keyMap.get("entityNumber");

            if (WfUtils.isNotEmpty(entraBill) && !entraBill.equals(entityNumber)) {
                String info = String.format(
                        ResManager.loadKDString("\u5355\u636e(%1$s)\u4e0e\u6d41\u7a0b\u5355\u636e\u4e0d\u4e00\u81f4", "AuditTaskValidator_125",
                                "bos-wf-engine", new Object[0]),
                        sscApproveTask.getEntityName());
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(objType);
                validationErrors.add(validationError);
            }
        }

        // 审批决策项
        String objType2 = ResManager.loadKDString("\u53c2\u4e0e\u4eba", "AuditTaskValidator_0", "bos-wf-engine",
                new Object[0]);
        List<DecisionOption> decisionOptions = sscApproveTask.getDecisionOptions();
        // A null or empty option list skips these checks, and it also disables the circulate check
        // further down.
        if (decisionOptions != null && decisionOptions.size() > 0) {
            for (DecisionOption decisionOption : decisionOptions) {
                String auditType = decisionOption.getAuditType();
                if (WfUtils.isEmpty(auditType)) {
                    String info = ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879 \u5ba1\u6279\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a",
                            "AuditTaskValidator_14", "bos-wf-engine", new Object[0]);
                    ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                    validationError.setInfo(info);
                    validationError.setObjType(objType2);
                    validationErrors.add(validationError);
                } else if ("reject".equals(auditType)) {
                    List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
                    if (null == rejectOptions || rejectOptions.isEmpty()) {
                        boolean needApprove = true;// 默认需要提示
                        // A reject option with no selectable nodes is only a warning. The warning
                        // is suppressed when an outgoing condition already branches on the audit
                        // number, and flows without a condition rule or expression are skipped.
                        List<SequenceFlow> outgoingFlows = sscApproveTask.getOutgoingFlows();
                        // 出线条件中引用了auditNumber或者当前节点+AuditNumber时，不提示驳回可选节点为空
                        for (SequenceFlow sequenceFlow : outgoingFlows) {
                            if (sequenceFlow.getConditionalRule() == null
                                    || !WfUtils.isNotEmpty(
                                            sequenceFlow.getConditionalRule().getExpression())) {
                                continue;
                            }
                            // This is a case-sensitive regex search, so "auditNumber" does not
                            // match the node-prefixed form. Example: with source id task1 and
                            // expression task1AuditNumber == 'x', this search fails but the second
                            // pattern matches, so no warning is added.
                            Pattern pattern = Pattern.compile("auditNumber");
                            Matcher matcher = pattern.matcher(
                                    sequenceFlow.getConditionalRule().getExpression());
                            if (matcher.find()) {
                                needApprove = false;
                                break;
                            }
                            // The node id is compiled as part of a regex, so any regex
                            // metacharacters in it keep their regex meaning.
                            pattern = Pattern.compile(
                                    sequenceFlow.getSourceFlowElement().getId() + "AuditNumber");
                            matcher = pattern.matcher(
                                    sequenceFlow.getConditionalRule().getExpression());
                            if (matcher.find()) {
                                needApprove = false;
                                break;
                            }
                        }
                        if (needApprove) {
                            String info =
                                    ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879 \u9a73\u56de\u65f6\u53ef\u9009\u8282\u70b9\u4e3a\u7a7a\uff0c\u5982\u65e0\u53ef\u9009\u6570\u636e\u53ef\u5ffd\u7565\u6b64\u9879",
                                            "AuditTaskValidator_15", "bos-wf-engine", new Object[0]);
                            ValidationError validationError =
                                    ValidatorUtil.getValidationError(keyMap);
                            validationError.setInfo(info);
                            validationError.setObjType(objType2);
                            validationError.setInfoType("warning");
                            validationErrors.add(validationError);
                        }
                    }
                }
            }
        }

        // Checked whether or not decision options exist, as a separate error from the per-option
        // checks.
        if (StringUtils.isEmpty(sscApproveTask.getOperationStr())) {
            String info = ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879\u4e0d\u80fd\u4e3a\u7a7a", "AuditTaskValidator_16",
                    "bos-wf-engine", new Object[0]);

            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            validationError.setInfo(info);
            validationError.setObjType(objType2);
            validationErrors.add(validationError);
        }

        // 自动传阅的触发时机基于决策项，校验其是否仍对应某个决策项，否则给出警告
        CirculateModel circulateModel = sscApproveTask.getCirculateModel();
        // Applies only when circulation is set to fire on a match. The start and end triggers are
        // not tied to a decision option and are accepted as they are.
        if (circulateModel != null && circulateModel.getCirculate() != null
                && circulateModel.isCirculateWhenMatch()) {
            String trigger = circulateModel.getCirculate().getTrigger();
            if (trigger != null && CollectionUtils.isNotEmpty(decisionOptions)
                    && !"start".equals(trigger) && !"end".equals(trigger)) {
                // Example: with options numbered agree and reject, a trigger of agree passes. A
                // trigger of consent matches neither and adds a warning under the node-control
                // object type.
                Boolean flag = Boolean.FALSE;
                for (DecisionOption option : decisionOptions) {
                    String optionNumber = option.getNumber();
                    if (trigger.equals(optionNumber)) {
                        flag = Boolean.TRUE;
                        break;
                    }
                }
                if (!flag) {
                    ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                    validationError.setInfo(ResManager.loadKDString("\u81ea\u52a8\u4f20\u9605\u7684\u89e6\u53d1\u65f6\u673a\u4e0d\u80fd\u4e3a\u7a7a",
                            "SSCApproveTaskValidator_1", "bos-wf-engine", new Object[0]));
                    validationError.setObjType(
                            ResManager.loadKDString("\u8282\u70b9\u63a7\u5236", "AuditTaskValidator_10",
                                    "bos-wf-engine", new Object[0]));
                    validationError.setInfoType("warning");
                    validationErrors.add(validationError);
                }
            }
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {

        // As in validate, the element must be an AuditTask.
        AuditTask sscApproveTask = (AuditTask) flowElement;

        // Two sets drive the check: ids of tasks the process allows rejecting to, and ids of nodes
        // reachable for rejection from this task in the BpmnModel stored under bpmnModel.
        Set<String> canRejectTaskIds = ValidatorUtil.getCanRejectTaskInfos(process);
        List<FlowElement> rightNodes = new ArrayList<>();
        // A failure while computing reject nodes is logged and leaves the list empty instead of
        // aborting validation. Every configured target that exists in the process is then reported
        // as a wrong reject node.
        try {
            BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
            rightNodes = BpmnModelUtil.getRejectNodes(bpmnModel, sscApproveTask.getId());
        } catch (Exception e) {
            logger.error("get reject nodes failed!" + WfUtils.getExceptionStacktrace(e));
        }
        Set<String> rightTaskIds = new HashSet<>(rightNodes.size());
        if (!rightNodes.isEmpty()) {
            for (int i = 0; i < rightNodes.size(); i++) {
                FlowElement fe = rightNodes.get(i);
                rightTaskIds.add(fe.getId());
            }
        }

        List<DecisionOption> decisionOptions = sscApproveTask.getDecisionOptions();
        if (decisionOptions != null && !decisionOptions.isEmpty()) {
            for (DecisionOption decisionOption : decisionOptions) {
                String auditType = decisionOption.getAuditType();
                if ("reject".equals(auditType)) {
                    List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
                    if (null != rejectOptions && !rejectOptions.isEmpty()) {
                        for (SelectNodesModel selectNodesModel : rejectOptions) {
                            String itemId = selectNodesModel.getItemId();
                            String itemName = selectNodesModel.getName();
                            String objType = ResManager.loadKDString("\u53c2\u4e0e\u4eba", "AuditTaskValidator_0",
                                    "bos-wf-engine", new Object[0]);
                            // A target missing from the process gets message
                            // AuditTaskValidator_109. One that exists but is not a valid reject
                            // node gets AuditTaskValidator_119. Each is recorded as a condrule
                            // ValidationData with systemError type for the caller to process, not
                            // added as an error here.
                            if (!canRejectTaskIds.contains(itemId)) {
                                String info = String.format(
                                        ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879\u53ef\u9a73\u56de\u8282\u70b9(%1$s)\u4e0d\u5b58\u5728",
                                                "AuditTaskValidator_109", "bos-wf-engine",
                                                new Object[0]),
                                        itemName);
                                // Built from the caller's map as it stands. The message, object
                                // type and info type are then set on the returned info, and this
                                // method writes nothing to the map.
                                ValidationInfo validationInfo =
                                        ValidatorUtil.buildValidationInfo(keyMap);
                                validationInfo.setInfo(info);
                                validationInfo.setObjType(objType);
                                validationInfo.setInfoType("systemError");
                                validationDatas.add(ValidatorUtil.getValidationDataByCondRule(
                                        "condrule", validationInfo));
                            } else if (!rightTaskIds.contains(itemId)) {
                                String info = String.format(
                                        ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879\u53ef\u9a73\u56de\u8282\u70b9(%1$s)\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e",
                                                "AuditTaskValidator_119", "bos-wf-engine",
                                                new Object[0]),
                                        itemName);
                                ValidationInfo validationInfo =
                                        ValidatorUtil.buildValidationInfo(keyMap);
                                validationInfo.setInfo(info);
                                validationInfo.setObjType(objType);
                                validationInfo.setInfoType("systemError");
                                validationDatas.add(ValidatorUtil.getValidationDataByCondRule(
                                        "condrule", validationInfo));
                            }
                        }
                    }
                }
            }
        }

    }
}
