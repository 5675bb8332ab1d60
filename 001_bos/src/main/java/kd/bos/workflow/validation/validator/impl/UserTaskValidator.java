/*
 * Validates a user-task node and gathers the data it refers to. validate runs the inherited base
 * checks, then the participant rows, the bill and the sensitive-field setting, and appends each
 * problem as an error described by the key map. collectValidationDatas builds data items instead
 * of errors: first the bill, then what the skip condition, automatic circulation, message
 * receivers and rules, and external-interface listeners name, all tied to the node's bill. The
 * element is cast to UserTask, so only that type may be passed.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 人工任务验证器: flows, participants that can be calculated, the bill and the sensitive fields.
 */
public class UserTaskValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        // Inherited checks run first, and each step appends to the same list, so errors read in
        // this order: base info, participants, bill, sensitive fields.
        validateBaseInfo(flowElement, errors, keyMap);
        validateCalculateParticipant(flowElement, errors, keyMap);
        UserTask userTask = (UserTask) flowElement;
        // The bill error replaces both the info and the object type that the key map gives.
        if (WfUtils.isEmpty(userTask.getEntityNumber())) {
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            error.setInfo(ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3", "bos-wf-engine", new Object[0]));
            error.setObjType(ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine", new Object[0]));
            errors.add(error);
        }
        validateSensitiveField(userTask, errors, keyMap);
    }

    /** Each participant row needs a type and something to calculate from: a value or a role. */
    public void validateCalculateParticipant(FlowElement flowElement, List<ValidationError> errors,
            Map<String, Object> keyMap) {
        ParticipatantModel model = ((UserTask) flowElement).getParticipant();
        // A missing participant model, or one without rows, is not an error here.
        if (model == null || model.getParticipant() == null) {
            return;
        }
        for (ParticipantModelEntityImpl row : model.getParticipant()) {
            // A row fails when its type is empty, or when it has neither a value nor a role id.
            // For example, a set type with an empty value and role id 5 passes, while an empty
            // type always fails. A role id of 0 counts as present here.
            if (WfUtils.isEmpty(row.getType()) || (WfUtils.isEmpty(row.getValue()) && row.getRoleId() == null)) {
                ValidationError error = ValidatorUtil.getValidationError(keyMap);
                // A null show value appears as empty text in the message.
                error.setInfo(String.format(ResManager.loadKDString("参与人(%s)设置不完整，无法计算", "UserTaskValidator_1",
                        "bos-wf-engine", new Object[0]), row.getShowValue() == null ? "" : row.getShowValue()));
                error.setObjType(ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine",
                        new Object[0]));
                errors.add(error);
            }
        }
    }

    /** The sensitive field setting, when there is one, is a JSON list of fields. */
    public void validateSensitiveField(UserTask userTask, List<ValidationError> errors, Map<String, Object> keyMap) {
        SensitiveField sensitiveField = userTask.getSensitiveField();
        // A missing or empty setting is accepted.
        if (sensitiveField == null || WfUtils.isEmpty(sensitiveField.getSensitiveFieldData())) {
            return;
        }
        boolean valid;
        try {
            // Only a top-level JSON array is valid: "[]" passes, while "{}" gives false.
            valid = JSON.parse(sensitiveField.getSensitiveFieldData()) instanceof JSONArray;
        } catch (RuntimeException e) {
            valid = false;
        }
        if (!valid) {
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            error.setInfo(ResManager.loadKDString("敏感字段设置有误", "UserTaskValidator_2", "bos-wf-engine",
                    new Object[0]));
            errors.add(error);
        }
    }

    /** The node's bill, and the data its skip condition names. */
    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        UserTask userTask = (UserTask) flowElement;
        String entityNumber = userTask.getEntityNumber();
        // Without a bill nothing is collected, not even the skip, circulation, message or plugin
        // data below, which all use it.
        if (WfUtils.isEmpty(entityNumber)) {
            return;
        }
        ValidationInfo info = ValidatorUtil.buildValidationInfo(keyMap);
        info.setInfo(ResManager.loadKDString("单据", "MainProcessValidator_8", "bos-wf-engine", new Object[0]));
        // The bill item goes first and carries the bill label in place of the key map's text.
        validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, info));
        collectSkipRuleInfo(process, validationDatas, keyMap, userTask, entityNumber);
        collectCirculateInfo(process, validationDatas, keyMap, userTask, entityNumber);
        collectMsgInfo(process, validationDatas, keyMap, userTask, entityNumber);
        collectPluginInfo(validationDatas, keyMap, userTask);
    }

    /** The data the node's messages name: their receivers and send conditions. */
    protected void collectMsgInfo(kd.bos.workflow.bpmn.model.Process process, List<ValidationData> validationDatas,
            Map<String, Object> keyMap, UserTask userTask, String entityNumber) {
        // Only YunzhijiaTask nodes have in-messages; other nodes and a null message list add
        // nothing.
        if (!(userTask instanceof YunzhijiaTask) || ((YunzhijiaTask) userTask).getInMsg() == null) {
            return;
        }
        for (MessageSendModel msg : ((YunzhijiaTask) userTask).getInMsg()) {
            // A null receiver list is accepted by the helper and adds nothing.
            ValidatorUtil.collectValidationDatasFromParticipant(process, msg.getReceiver(), validationDatas, keyMap,
                    entityNumber);
            // A message without a rule still has its receivers collected.
            if (msg.getRule() != null) {
                ValidatorUtil.collectValidationDatasFromConditionRules(process, msg.getRule().getEntryentity(),
                        validationDatas, keyMap, entityNumber);
            }
        }
    }

    /** The data the node's skip condition names. */
    protected void collectSkipRuleInfo(kd.bos.workflow.bpmn.model.Process process, List<ValidationData> validationDatas,
            Map<String, Object> keyMap, UserTask userTask, String entityNumber) {
        if (userTask.getSkipCondition() != null) {
            ValidatorUtil.collectValidationDatasFromConditionRules(process, userTask.getSkipCondition().getEntryentity(),
                    validationDatas, keyMap, entityNumber);
        }
    }

    /** The receivers of the node's automatic circulation, when it is switched on. */
    protected void collectCirculateInfo(kd.bos.workflow.bpmn.model.Process process,
            List<ValidationData> validationDatas, Map<String, Object> keyMap, UserTask userTask, String entityNumber) {
        CirculateModel circulateModel = userTask.getCirculateModel();
        // All three are needed: a model, circulation on match switched on, and a circulate
        // participant model.
        if (circulateModel != null && circulateModel.isCirculateWhenMatch() && circulateModel.getCirculate() != null) {
            ValidatorUtil.collectValidationDatasFromParticipant(process, circulateModel.getCirculate().getParticipant(),
                    validationDatas, keyMap, entityNumber);
        }
    }

    /** The node's plugins that are external interfaces, on the node's bill. */
    protected void collectPluginInfo(List<ValidationData> validationDatas, Map<String, Object> keyMap,
            UserTask userTask) {
        // Reads the bill again from the task; it is the same bill that collectValidationDatas has
        // already found to be non-empty.
        ValidatorUtil.collectValidationDatasFromActivitiListener(userTask.getTaskListeners(), validationDatas,
                userTask.getEntityNumber(), keyMap);
    }
}
