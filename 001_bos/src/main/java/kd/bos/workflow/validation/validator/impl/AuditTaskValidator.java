/*
 * Checks an approval-task node of a workflow model in two separate passes. validate inspects the
 * node's own settings and adds ValidationError entries for missing participants, pages, decision
 * options, button fields, batch settings and routing values. collectValidationDatas does not judge
 * anything itself; it gathers ValidationData requests (bill, bill summary, bill operation,
 * external interface, condition rule) for later checks that need outside lookups, and adds
 * cross-reference findings such as reject targets or batch decisions that no longer match the
 * model. Both passes work on a private copy of the caller's key map, whose objType, info, infoType
 * and ruleType entries set the labels and severity of each entry they create.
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
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BatchRejectModel;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 审批任务验证器
 */
public class AuditTaskValidator extends UserTaskValidator {

	/**
	 * Written to only when BpmnModelUtil.getRejectNodes throws in collectValidationDatas.
	 */
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * 校验审批任务节点
	 */
	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {

		// buildObjectInfo runs on keyMapIn before the copy is made, so anything it adds to the
		// caller's map is carried into the local map. The copy keeps the infoType change below,
		// and later puts, out of the caller's map. "systemError" is the infoType handed to the
		// superclass checks and to every getValidationError call; entries that call setInfoType
		// afterwards replace it with their own level.
		super.buildObjectInfo(flowElement, keyMapIn);
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		super.validateBaseInfo(flowElement, errors, keyMap);
		super.validateCalculateParticipant(flowElement, errors, keyMap);
		AuditTask auditTask = (AuditTask) flowElement;
		// 参与人
		String objType2 = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine", new Object[0]);
		// 节点设置参与人
		ParticipatantModel participantModel = auditTask.getParticipant();
		// allowNoneParticipant turns the empty-participant check off. A null model leaves this
		// false, so a node with no participant model at all is reported the same as one with an
		// empty list.
		boolean checkParticipant = false;
		if (null != participantModel) {
			checkParticipant = participantModel.isAllowNoneParticipant();
		}
		if (!checkParticipant) {
			if (null == participantModel || null == participantModel.getParticipant()
					|| participantModel.getParticipant().isEmpty()) {// 参与人设置为空
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				String info = ResManager.loadKDString("参与人设置不能为空", "AuditTaskValidator_1", "bos-wf-engine",
						new Object[0]);
				validationError.setInfo(info);
				validationError.setObjType(objType2);
				validationError.setInfoType("error");
				errors.add(validationError);
			}
		}

		// 基本信息
		String objType = ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine", new Object[0]);
		// 单据
		if (StringUtils.isEmpty(auditTask.getEntityNumber())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			errors.add(validationError);
		}

		// PC端审批处理内嵌单据页面
		BillSetting billSetting = auditTask.getBillSetting();
		// A null bill setting skips the embedded-page checks here, as it does in
		// collectValidationDatas.
		if (billSetting != null) {
			if (StringUtils.isEmpty(billSetting.getFormKey())) {
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				String info = ResManager.loadKDString("PC端审批处理内嵌单据页面不能为空", "AuditTaskValidator_4", "bos-wf-engine",
						new Object[0]);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				errors.add(validationError);
			}
		}

		// PC端审批处理页面
		if (StringUtils.isEmpty(auditTask.getProcessingPage())) {
			String info = ResManager.loadKDString("PC端审批处理页面不能为空", "AuditTaskValidator_5", "bos-wf-engine", new Object[0]);
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			errors.add(validationError);
		}

		// 选择移动端的内容
		String endType = auditTask.getEndType();
		// endType sets how strict the mobile checks are. With "all", missing mobile pages are only
		// warnings because the PC pages still exist. With "mobile", they are errors and keep the
		// default info type. Any other value, including null, skips the mobile checks entirely.
		if ("all".equals(endType)) {
			if (StringUtils.isEmpty(auditTask.getProcessingMobilePage())) {
				String info = ResManager.loadKDString("移动端审批处理页面为空", "AuditTaskValidator_6", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setInfoType("warning");
				errors.add(validationError);
			}
			if (billSetting != null) {
				if (StringUtils.isEmpty(billSetting.getMobilFormKey())) {
					String info = ResManager.loadKDString("移动端审批处理内嵌单据页面为空", "AuditTaskValidator_7", "bos-wf-engine",
							new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType);
					validationError.setInfoType("warning");
					errors.add(validationError);
				}
			}
		}
		if ("mobile".equals(endType)) {
			if (StringUtils.isEmpty(auditTask.getProcessingMobilePage())) {
				String info = ResManager.loadKDString("移动端审批处理页面不能为空", "AuditTaskValidator_8", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				errors.add(validationError);
			}
			if (billSetting != null) {
				if (StringUtils.isEmpty(billSetting.getMobilFormKey())) {
					String info = ResManager.loadKDString("移动端审批处理内嵌单据页面不能为空", "AuditTaskValidator_9", "bos-wf-engine",
							new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType);
					errors.add(validationError);
				}
			}
		}

		// 按钮控制
		BtnModel btnModel = auditTask.getBtnModel();
		// 节点控制
		String objType1 = ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]);
		// 聚合分支任务校验数字签名设置
		if (auditTask.isCompositeTasks()) {
			// A composite node gets the same signature conflict check as batch approve and batch
			// reject. A node with all three enabled can therefore get up to three warnings, each
			// prefixed with its own label.
			String info = ResManager.loadKDString("聚合分支任务", "AuditTaskValidator_52", "bos-wf-engine", new Object[0]);
			validateDataSigned(auditTask, errors, info, objType1, keyMap);
		}

		// Extension buttons are checked only when the switch is on. Each missing field is its own
		// error, so one empty button yields three entries.
		if (btnModel != null && btnModel.isExtendBtnsWhenMatch()) {
			List<ExtendBtn> extendBtns = btnModel.getExtendBtns();
			if (extendBtns != null && extendBtns.size() > 0) {
				for (ExtendBtn extendBtn : extendBtns) {
					if (StringUtils.isEmpty(extendBtn.getOperationNumber())) {
						String info = ResManager.loadKDString("扩展业务按钮 操作不能为空", "AuditTaskValidator_11", "bos-wf-engine",
								new Object[0]);
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						validationError.setInfo(info);
						validationError.setObjType(objType1);
						errors.add(validationError);
					}
					if (StringUtils.isEmpty(extendBtn.getBtnName())) {
						String info = ResManager.loadKDString("扩展业务按钮 按钮名称不能为空", "AuditTaskValidator_12", "bos-wf-engine",
								new Object[0]);
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						validationError.setInfo(info);
						validationError.setObjType(objType1);
						errors.add(validationError);
					}
					if (StringUtils.isEmpty(extendBtn.getBtnNumber())) {
						String info = ResManager.loadKDString("扩展业务按钮 按钮编码不能为空", "AuditTaskValidator_13", "bos-wf-engine",
								new Object[0]);
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						validationError.setInfo(info);
						validationError.setObjType(objType1);
						errors.add(validationError);
					}
				}
			}
		}

		// 审批决策项校验
		List<DecisionOption> decisionOptions = ((AuditTask) flowElement).getDecisionOptions();
		// An option with no audit type gets a single error, and `continue` skips its reject
		// checks, which need a known type.
		if (decisionOptions != null && decisionOptions.size() > 0) {
			for (DecisionOption decisionOption : decisionOptions) {
				String auditType = decisionOption.getAuditType();
				if (WfUtils.isEmpty(auditType)) {
					String info = ResManager.loadKDString("审批决策项 审批类型不能为空", "AuditTaskValidator_14", "bos-wf-engine",
							new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType2);
					errors.add(validationError);
					continue;
				}
				// 提示用户当前决策项没有相关设置。
				if ("reject".equals(auditType)) {
					// A reject option without explicit target nodes is only a warning. The reason
					// is that routing may instead be driven by the outgoing flows' conditions on
					// the decision number.
					List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
					if (rejectOptions == null || rejectOptions.isEmpty()) {
						boolean needApprove = true;
						List<SequenceFlow> outgoingFlows = auditTask.getOutgoingFlows();
						// The scan stops at the first outgoing flow whose condition expression
						// contains "auditNumber", or the source node's id followed by
						// "AuditNumber". For a source id "task1", the second pattern is
						// "task1AuditNumber". find() matches the text anywhere in the expression.
						for (SequenceFlow sequenceFlow : outgoingFlows) {
							if (sequenceFlow.getConditionalRule() != null) {
								if (WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getExpression())) {
									Pattern pattern = Pattern.compile("auditNumber");
									Matcher matcher = pattern
											.matcher(sequenceFlow.getConditionalRule().getExpression());
									if (matcher.find()) {
										needApprove = false;
										break;
									}
									pattern = Pattern.compile(sequenceFlow.getSourceFlowElement().getId() + "AuditNumber");
									matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
									if (matcher.find()) {
										needApprove = false;
										break;
									}
								}
							}
						}
						// A warning is raised only when no flow routes on the decision number.
						if (needApprove) {
							String info = ResManager.loadKDString("审批决策项 驳回时可选节点为空，如无可选数据可忽略此项",
									"AuditTaskValidator_15", "bos-wf-engine", new Object[0]);
							ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
							validationError.setInfo(info);
							validationError.setObjType(objType2);
							validationError.setInfoType("warning");
							errors.add(validationError);
						}

					}
				}
			}
		}
		// 审批决策项
		if (StringUtils.isEmpty(auditTask.getOperationStr())) {
			// This check uses the serialized operation string, separately from the per-option loop
			// above. A node can therefore fail here even if the option list looked valid, or the
			// other way round.
			String info = ResManager.loadKDString("审批决策项不能为空", "AuditTaskValidator_16", "bos-wf-engine", new Object[0]);
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(objType2);
			errors.add(validationError);
		}

		// 批量同意 验证签名
		BatchApproveModel batchApprove = auditTask.getBatchApprove();
		// The batch-approve decision is only checked for presence here. collectValidationDatas
		// checks that it names an existing decision option.
		if (null != batchApprove && batchApprove.isBatchApprove()) {
			// 批量同意 决策不能为空
			if (WfUtils.isEmpty(batchApprove.getBatchApproveDec())) {
				String info = ResManager.loadKDString("批量同意 决策不能为空", "AuditTaskValidator_46", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType1);
				errors.add(validationError);
			}
			String info = ResManager.loadKDString("批量同意", "AuditTaskValidator_49", "bos-wf-engine", new Object[0]);
			validateDataSigned(auditTask, errors, info, objType1, keyMap);
		}

		// 批量驳回 增加验证签名，决策不能为空
		BatchRejectModel batchReject = auditTask.getBatchReject();
		// Decision and node are reported separately, so a batch reject with neither set gives two
		// errors, plus a possible signature warning.
		if (null != batchReject && batchReject.isBatchReject()) {
			// 批量驳回 决策不能为空
			if (WfUtils.isEmpty(batchReject.getBatchRejectDec())) {
				String info = ResManager.loadKDString("批量驳回决策不能为空", "AuditTaskValidator_47", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType1);
				errors.add(validationError);
			}
			// 批量驳回 节点不能为空
			if (WfUtils.isEmpty(batchReject.getBatchRejectNode())) {
				String info = ResManager.loadKDString("批量驳回节点不能为空", "AuditTaskValidator_48", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType1);
				errors.add(validationError);
			}

			String info = ResManager.loadKDString("批量驳回", "AuditTaskValidator_50", "bos-wf-engine", new Object[0]);
			validateDataSigned(auditTask, errors, info, objType1, keyMap);
		}

		// 指定后续节点计算人 - 符合条件时指定后续节点计算人
		AllowNextPersonSettingModel allowNextPersonSettingModel = auditTask.getAllowNextPersonSettingModel();
		// Only the "assign" scene needs a target node list; a blank or whitespace-only value is an
		// error. The error sets its info type explicitly instead of using the map's default.
		if (allowNextPersonSettingModel != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
			// 场景为指定时，后续节点不能为空
			AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
			if (allowNextPersonSetting != null) {
				String personScene = allowNextPersonSetting.getAllowNextPersonScene();
				if ("assign".equals(personScene)) {
					String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
					if (StringUtils.isBlank(nextNodeAssignValue)) {
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						String info = ResManager.loadKDString("后续节点不能为空", "MainProcessValidator_24",
								"bos-wf-engine", new Object[0]);
						validationError.setInfo(info);
						validationError.setObjType(ResManager.loadKDString("指定参与人", "UserTaskValidator_51",
								"bos-wf-engine", new Object[0]));
						validationError.setInfoType("error");
						errors.add(validationError);
					}
				}
			}
		}

		// 自动传阅
		CirculateModel circulateModel = auditTask.getCirculateModel();
		// Auto circulation is checked only when a circulate model exists, has circulate settings,
		// and its when-match switch is on.
		if (circulateModel != null) {
			if (null != circulateModel.getCirculate()) {
				if (circulateModel.isCirculateWhenMatch()) {
					String trigger = circulateModel.getCirculate().getTrigger();
					// 触发时机不为空，并且选择的是决策项，判断参与人是否存在该决策项
					if (trigger != null && CollectionUtils.isNotEmpty(decisionOptions)) {
						// "start" and "end" are fixed trigger points. Any other trigger must equal
						// the number of one of this node's decision options, otherwise a warning
						// is added. If the node has no decision options, the trigger is not
						// checked at all.
						if (!"start".equals(trigger) && !"end".equals(trigger)) {
							Boolean flag = false;
							for (DecisionOption option : decisionOptions) {
								String optionNumber = option.getNumber();
								if (trigger.equals(optionNumber)) {
									flag = true;
									break;
								}
							}
							if (!flag) {
								ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
								validationError.setInfo(ResManager.loadKDString("自动传阅的触发时机不能为空", "AuditTaskValidator_50",
										"bos-wf-engine", new Object[0]));
								validationError.setObjType(ResManager.loadKDString("节点控制", "AuditTaskValidator_10",
										"bos-wf-engine", new Object[0]));
								validationError.setInfoType("warning");
								errors.add(validationError);
							}
						}
					}

				}
			}

		}

		// 敏感字段
		super.validateSensitiveField(auditTask, errors, keyMap);
	}

	/**
	 * 收集审批任务节点需校验的数据
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
			List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {

		// The local copy lets the infoType and objType changes below stay out of the caller's map.
		// Unlike validate, no infoType is set before the participant block, so that block uses
		// whatever the caller supplied unless it switches to warning.
		super.buildObjectInfo(flowElement, keyMapIn);
		Map<String, Object> keyMap = new HashMap<String, Object>(3);
		keyMap.putAll(keyMapIn);

		AuditTask auditTask = (AuditTask) flowElement;
		// 单据
		if (StringUtils.isEmpty(auditTask.getEntityNumber())) {
			// Without a bill, none of the lookups below can be resolved. validate reports that
			// case, so this pass adds nothing for it.
			return;
		}
		// 条件 - 参与人
		ParticipatantModel participantModel = auditTask.getParticipant();
		if (null != participantModel) {
			List<ParticipantModelEntityImpl> participant = participantModel.getParticipant();
			keyMap.put("objType", ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine", new Object[0]));
			// When the node may have no participants, the participant lookups are downgraded to
			// warnings. The "error" put after this block restores the severity for everything that
			// follows.
			if (participantModel.isAllowNoneParticipant()) {
				keyMap.put("infoType", "warning");
			}
			// 节点设置的条件
			ValidatorUtil.collectValidationDatasFromParticipant(process, participant, validationDatas, keyMap, null);

			// 验证对象扩展属性
			String expressionExtResult = ValidatorUtil.checkoutExpressionExt(participantModel.isDisplaySetting(),
					participantModel.getDisplayInfo());
			// checkoutExpressionExt returns the extension-property names it could not resolve; a
			// non-empty result becomes one condition-rule entry naming them.
			if (WfUtils.isNotEmpty(expressionExtResult)) {
				String info = String.format(
						ResManager.loadKDString("对象扩展属性 %1$s不存在 ", "AuditTaskValidator_17", "bos-wf-engine", new Object[0]),
						expressionExtResult);
				// 参与人
				String objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine", new Object[0]);
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}
		}

		// From here on, condition-rule and bill entries default to error unless they set their own
		// level.
		keyMap.put("infoType", "error");

		// 审批决策项可驳回节点,源节点集合
		Set<String> canRejectTaskIds = ValidatorUtil.getCanRejectTaskInfos(process);

		// 应该返回的正确源节点信息
		Set<String> rightTaskIds = new HashSet<String>();

		// 决策项编码 和 可驳回节点
		Set<String> rightAuditNumber = new HashSet<String>();
		List<FlowElement> rightNodes = new ArrayList<FlowElement>();

		// If the BPMN model is missing from the map or the lookup fails, the failure is only
		// logged and rightNodes stays empty. Every existing reject target, and any configured
		// batch-reject node, is then reported as wrong.
		try {
			BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
			rightNodes = BpmnModelUtil.getRejectNodes(bpmnModel, auditTask.getId());
		} catch (Exception e) {
			logger.error("get reject nodes failed!" + WfUtils.getExceptionStacktrace(e));
		}

		if (!rightNodes.isEmpty()) {
			for (int i = 0; i < rightNodes.size(); i++) {
				FlowElement fe = rightNodes.get(i);
				rightTaskIds.add(fe.getId());
			}
		}

		// 审批决策项校验
		List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
		if (decisionOptions != null && !decisionOptions.isEmpty()) {
			for (DecisionOption decisionOption : decisionOptions) {

				String auditType = decisionOption.getAuditType();
				// Every option's number is collected, whatever its type and before the reject
				// filter. This set is what the batch-approve and batch-reject decisions are
				// checked against.
				if (WfUtils.isNotEmpty(decisionOption.getNumber())) {
					rightAuditNumber.add(decisionOption.getNumber());
				}
				if (!"reject".equals(auditType)) {
					continue;
				}
				// 校验当前审批决策项可驳回节点信息
				List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
				if (null != rejectOptions && !rejectOptions.isEmpty()) {
					for (SelectNodesModel selectNodesModel : rejectOptions) {
						// 提醒用户驳回节点已经不存在
						String itemId = selectNodesModel.getItemId();
						String itemName = selectNodesModel.getName();
						// 参与人
						String objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine",
								new Object[0]);
						// A target missing from the process gets only the "does not exist" entry;
						// `continue` keeps it from also being reported as a wrong target.
						if (!canRejectTaskIds.contains(itemId)) {
							String info = String.format(
									ResManager.loadKDString("审批决策项可驳回节点(%1$s)不存在", "AuditTaskValidator_109",
											"bos-wf-engine", new Object[0]),
									itemName);
							ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
							validationInfo.setInfo(info);
							validationInfo.setObjType(objType);
							validationInfo.setInfoType("systemError");
							validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
							continue;
						}
						// The target still exists but is not among the nodes this task can reject
						// to, for example a node that is no longer upstream of it.
						if (!rightTaskIds.contains(itemId)) {
							String info = String.format(
									ResManager.loadKDString("审批决策项可驳回节点(%1$s)错误，请重新设置", "AuditTaskValidator_108",
											"bos-wf-engine", new Object[0]),
									itemName);
							ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
							validationInfo.setInfo(info);
							validationInfo.setObjType(objType);
							validationInfo.setInfoType("systemError");
							validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
						}
					}
				}
			}
		}

		String objType = ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]);
		// 批量同意验证
		BatchApproveModel batchApprove = auditTask.getBatchApprove();
		if (null != batchApprove && batchApprove.isBatchApprove()) {
			String approveDec = batchApprove.getBatchApproveDec();
			if (WfUtils.isNotEmpty(approveDec)) {
				// Example: with options numbered "consent" and "reject", a batch-approve decision
				// of "approve" is not in the set and gives a systemError entry quoting "approve".
				if (!rightAuditNumber.contains(approveDec)) {
					String info = String.format(ResManager.loadKDString("批量同意决策项错误(%1$s)", "AuditTaskValidator_191",
							"bos-wf-engine", new Object[0]), batchApprove.getBatchApproveDec());
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					validationInfo.setInfo(info);
					validationInfo.setObjType(objType);
					validationInfo.setInfoType("systemError");
					validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
				}
			}
		}

		// 批量驳回验证
		BatchRejectModel batchReject = auditTask.getBatchReject();
		if (null != batchReject && batchReject.isBatchReject()) {
			String rejectDec = batchReject.getBatchRejectDec();
			if (WfUtils.isNotEmpty(rejectDec)) {
				if (!rightAuditNumber.contains(rejectDec)) {
					String info = String.format(ResManager.loadKDString("批量驳回决策项错误(%1$s)", "AuditTaskValidator_92",
							"bos-wf-engine", new Object[0]), batchReject.getBatchRejectDec());
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					validationInfo.setInfo(info);
					validationInfo.setObjType(objType);
					validationInfo.setInfoType("systemError");
					validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
				}
			}
			// The batch-reject node must be one of the reject targets computed for this task. The
			// id itself, not a name, is quoted in the message.
			String rNodeId = batchReject.getBatchRejectNode();
			if (WfUtils.isNotEmpty(rNodeId)) {
				if (!rightTaskIds.contains(rNodeId)) {
					String info = String.format(ResManager.loadKDString("批量驳回节点(%1$s)错误，请重新设置", "AuditTaskValidator_192",
							"bos-wf-engine", new Object[0]), rNodeId);
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					validationInfo.setInfo(info);
					validationInfo.setObjType(objType);
					validationInfo.setInfoType("systemError");
					validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
				}
			}
		}

		// 条件 - 参与人范围设置（指定用户的选人项）
		ParticipantRangeSettingModel participantRangeSetting = auditTask.getParticipantRangeSetting();
		if (participantRangeSetting != null) { // 设置参与人范围...人工选择
			// The range lists are collected only when a participant model exists and manual choice
			// within a range is enabled. "info" is set again before each call so the allow-list
			// and block-list entries carry their own labels. The last value stays in the shared
			// map for later calls.
			if (null != participantModel && participantModel.isPersonrangeformanual()) {
				List<ParticipantModelEntityImpl> participantAllow = participantRangeSetting.getParticipantAllow();
				keyMap.put("info",
						ResManager.loadKDString("可选参与人范围  ", "AuditTaskValidator_22", "bos-wf-engine", new Object[0]));
				ValidatorUtil.collectValidationDatasFromParticipant(process, participantAllow, validationDatas, keyMap,
						null);
				List<ParticipantModelEntityImpl> participantBlackList = participantRangeSetting.getParticipantBlackList();
				keyMap.put("info",
						ResManager.loadKDString("不可选人员 ", "AuditTaskValidator_23", "bos-wf-engine", new Object[0]));
				ValidatorUtil.collectValidationDatasFromParticipant(process, participantBlackList, validationDatas,
						keyMap, null);
			}
		}
		// 条件 - 基本信息
		// 基本信息
		String objType1 = ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine", new Object[0]);
		// 单据 - 判断该单据是否存在
		// 单据
		String entityNumber = auditTask.getEntityNumber();
		// The early return guarantees the entity number is non-empty here, so the bill-existence
		// lookup is requested for every node that reaches this point.
		if (StringUtils.isNotEmpty(entityNumber)) {
			String info = String.format(ResManager.loadKDString("单据(%1$s)", "AuditTaskValidator_124", "bos-wf-engine",
					new Object[0]), auditTask.getEntityName());
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
		}

		// "entityNumber" in the map is the process's bill. If the node uses a different bill, only
		// a warning is added, so a mismatch does not block the model.
		String entraBill = (String) keyMap.get("entityNumber");
		if (WfUtils.isNotEmpty(entraBill) && !entraBill.equals(entityNumber)) {
			String info = String.format(ResManager.loadKDString("单据(%1$s)与流程单据不一致", "AuditTaskValidator_125",
					"bos-wf-engine", new Object[0]), auditTask.getEntityName());
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationInfo.setInfoType("warning");
			validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
		}

		// PC端审批处理页面
		if (StringUtils.isNotEmpty(auditTask.getProcessingPage())) {
			// 过滤系统默认页面
			if (!"wf_approvalpage".equals(auditTask.getProcessingPage())) {
				String info = String.format(ResManager.loadKDString("PC端审批处理页面 单据(%1$s)", "AuditTaskValidator_126",
						"bos-wf-engine", new Object[0]), auditTask.getProcessingPage());
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType1);
				validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", auditTask.getProcessingPage(), validationInfo));
			}
		}

		// PC端审批处理页面-内嵌单据页面
		BillSetting billSetting = auditTask.getBillSetting();
		// A null bill setting leaves the bill-setting values empty, so their checks are skipped.
		String formKey = billSetting != null ? billSetting.getFormKey() : null;
		if (StringUtils.isNotEmpty(formKey)) {
			String info = ResManager.loadKDString("PC端审批处理内嵌单据页面 ", "AuditTaskValidator_27", "bos-wf-engine",
					new Object[0]);
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", formKey, validationInfo));
		}

		// 选择移动端的内容
		String endType = auditTask.getEndType();
		if ("all".equals(endType) || "mobile".equals(endType)) {
			// The base level comes from the map, which is "error" at this point; "all" downgrades
			// both mobile lookups to warning, matching validate.
			String infoType = (String) keyMap.get("infoType");
			if ("all".equals(endType)) {
				infoType = "warning";
			}
			if (StringUtils.isNotEmpty(auditTask.getProcessingMobilePage())) {
				String info = String.format(ResManager.loadKDString("移动端审批处理页面 单据(%1$s)", "AuditTaskValidator_128",
						"bos-wf-engine", new Object[0]), auditTask.getProcessingMobilePage());
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType1);
				validationInfo.setInfoType(infoType);
				validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", auditTask.getProcessingMobilePage(), validationInfo));
			}
			// 移动端内嵌页面：以"$"结尾或含"_@_"的按单据摘要校验，其余按单据校验
			String mobilFormKey = billSetting != null ? billSetting.getMobilFormKey() : null;
			if (StringUtils.isNotEmpty(mobilFormKey)) {
				// "billSummary" is not looked up. Examples: "abc$" and "abc_@_x" are checked as
				// bill summaries, while "abc" is checked as a bill.
				if (!"billSummary".equals(mobilFormKey)) {
					if (mobilFormKey.endsWith("$") || mobilFormKey.indexOf("_@_") != -1) {
						String info = ResManager.loadKDString("移动端审批处理内嵌单据页面", "AuditTaskValidator_29", "bos-wf-engine", new Object[0]);
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						validationInfo.setInfo(info);
						validationInfo.setObjType(objType1);
						validationInfo.setInfoType(infoType);
						validationDatas.add(ValidatorUtil.getValidationDataByBillSummary("billsummary", mobilFormKey, validationInfo));
					} else {
						String info = ResManager.loadKDString("移动端审批处理内嵌单据页面 ", "AuditTaskValidator_30", "bos-wf-engine", new Object[0]);
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						validationInfo.setInfo(info);
						validationInfo.setObjType(objType1);
						validationInfo.setInfoType(infoType);
						validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", mobilFormKey, validationInfo));
					}
				}
			}
		}

		// 驳回提交时校验：接口或单据操作
		String operationWhenReject = billSetting != null ? billSetting.getOperationWhenReject() : null;
		// isValidValue decides whether the value names an external interface, which is checked
		// against the node's bill, or an operation on that bill. The info object is built once
		// before the branch and only its message differs.
		if (StringUtils.isNotBlank(operationWhenReject)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setObjType(objType1);

			if (ExternalInterfaceUtil.isValidValue(operationWhenReject)) { // 接口

				validationInfo.setInfo(ResManager.loadKDString("驳回提交时校验 ", "AuditTaskValidator_46", "bos-wf-engine",
						new Object[0]));
				validationDatas.add(ValidatorUtil.getValidationDataByExtItf(entityNumber, operationWhenReject, validationInfo));
			} else { // 单据操作
				validationInfo.setInfo(ResManager.loadKDString("驳回提交时校验 操作", "AuditTaskValidator_31", "bos-wf-engine",
						new Object[0]));
				validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", entityNumber, operationWhenReject,
						validationInfo));
			}
		}

		// 用户选择保存单据，且单据字段值修改时调用
		String operationWhenSave = billSetting != null ? billSetting.getOperationWhenSave() : null;
		if (StringUtils.isNotBlank(operationWhenSave)) {
			// The save operation is only requested when saving with field modifications is
			// enabled. billSetting cannot be null here because a null setting leaves
			// operationWhenSave null.
			if (billSetting.isFieldModified()) {
				String info = ResManager
						.loadKDString("保存单据修改时调用单据 操作 ", "AuditTaskValidator_32", "bos-wf-engine", new Object[0]);
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType1);
				validationDatas.add(ValidatorUtil
						.getValidationDataByBillOperation("billoperation", entityNumber, operationWhenSave, validationInfo));
			}
		}

		// 同意提交时校验：接口或单据操作
		String operationWhenSubmit = billSetting != null ? billSetting.getOperationWhenSubmit() : null;
		if (StringUtils.isNotBlank(operationWhenSubmit)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setObjType(objType1);

			// Same interface or bill-operation split as the reject-time check, applied to the
			// submit-time operation.
			if (ExternalInterfaceUtil.isValidValue(operationWhenSubmit)) { // 接口
				validationInfo.setInfo(ResManager.loadKDString("同意提交时校验 ", "AuditTaskValidator_47", "bos-wf-engine",
						new Object[0]));
				validationDatas.add(ValidatorUtil.getValidationDataByExtItf(entityNumber, operationWhenSubmit, validationInfo));
			} else { // 单据操作
				validationInfo.setInfo(ResManager.loadKDString("同意提交时校验 操作", "AuditTaskValidator_33", "bos-wf-engine",
						new Object[0]));
				validationDatas.add(ValidatorUtil
						.getValidationDataByBillOperation("billoperation", entityNumber, operationWhenSubmit, validationInfo));
			}
		}

		// 消息
		collectMsgInfo(process, validationDatas, keyMap, auditTask, null);
		// 收集扩展业务按钮调用的操作
		BtnModel btnModel = auditTask.getBtnModel();
		// Only buttons with operation, name and number all filled in are looked up, since validate
		// already reports incomplete ones. Unlike validate, this loop does not depend on
		// isExtendBtnsWhenMatch.
		if (btnModel != null) {
			List<ExtendBtn> extendBtns = btnModel.getExtendBtns();
			if (extendBtns != null && extendBtns.size() > 0) {
				for (ExtendBtn extendBtn : extendBtns) {
					if (StringUtils.isNotEmpty(extendBtn.getOperationNumber())
							&& StringUtils.isNotEmpty(extendBtn.getBtnName())
							&& StringUtils.isNotEmpty(extendBtn.getBtnNumber())) {
						String info = String.format(
								ResManager.loadKDString("扩展业务按钮 操作 %1$s", "AuditTaskValidator_137", "bos-wf-engine", new Object[0]),
								extendBtn.getBtnName());
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						validationInfo.setInfo(info);
						validationInfo.setObjType(objType);
						validationDatas
								.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", entityNumber, extendBtn.getOperationNumber(), validationInfo));
					}
				}
			}
		}
		// 条件 - 节点控制 - 符合条件时跳过此节点
		collectSkipRuleInfo(process, validationDatas, keyMap, auditTask, null);
		// 条件 - 自动传阅
		collectCirculateInfo(process, validationDatas, keyMap, auditTask, null);
		// 自动审批条件
		if (null != auditTask.getAutoAudit() && auditTask.getAutoAudit().isAutoAuditWhenMatch()) {
			// Labels and the rule type are written into the shared map before the rule-entry
			// collection and the expression check. Both calls therefore tag their entries as the
			// auto-approval condition.
			ConditionalRuleEntityImpl conditionalRule = auditTask.getAutoAudit().getAutoAuditCondition();
			if (null != conditionalRule) {
				keyMap.put("objType", objType);
				keyMap.put("info",
						ResManager.loadKDString("自动审批条件 ", "AuditTaskValidator_40", "bos-wf-engine", new Object[0]));
				keyMap.put("ruleType", conditionalRule.getType());
				ValidatorUtil.collectValidationDatasFromConditionRules(process, conditionalRule.getEntryentity(),
						validationDatas, keyMap, null);
				ValidatorUtil.validateAfterAuditFromConditionRules(process, conditionalRule.getExpression(), validationDatas, keyMap);
			}
		}

		// 审批要点
		AuditPointModel auditPointModel = auditTask.getAuditPointModel();
		if (null != auditPointModel) {
			if (auditPointModel.isAuditPointWhenMatch()) {
				List<AuditPoint> auditPoints = auditPointModel.getAuditPoints();
				if (null != auditPoints && auditPoints.size() > 0) {
					// For each audit point that has a business rule, the map's objType, info and
					// ruleType are overwritten before its entries are collected, so the labels
					// always match the point being processed.
					for (AuditPoint auditPoint : auditPoints) {
						ConditionalRuleEntity condRule = auditPoint.getBizrule();
						if (null != condRule) {
							keyMap.put("objType", objType);
							keyMap.put("info",
									ResManager.loadKDString("审批要点 自动检查项业务规则  ", "AuditTaskValidator_41", "bos-wf-engine", new Object[0]));
							keyMap.put("ruleType", condRule.getType());
							ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(),
									validationDatas, keyMap, null);
						}

					}
				}

			}
		}
		// 插件信息
		collectPluginInfo(validationDatas, keyMap, auditTask);
	}

	/**
	 * Adds a warning when signature handling is enabled both by configuration and on the bill
	 * setting, through verify or add. The given label is prefixed to the message with strConcat,
	 * for example "批量同意" followed by the shared text. Nothing happens when the bill setting is
	 * null or the configuration does not require data signing. The warning is added to the
	 * caller's errors list.
	 */
	protected void validateDataSigned(AuditTask auditTask, List<ValidationError> errors, String info, String objType,
			Map<String, Object> keyMap) {
		BillSetting billSetting = auditTask.getBillSetting();
		if (billSetting != null && WfConfigurationUtil.needDataSigned()) {
			if (billSetting.isDataSignedVerify() || billSetting.isDataSignedAdd()) {
				String errorInfo = ResManager.loadKDString("与验证数字签名、添加数字签名不能同时开启。", "AuditTaskValidator_51",
						"bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(ValidatorUtil.strConcat(info, errorInfo));
				validationError.setObjType(objType);
				validationError.setInfoType("warning");
				errors.add(validationError);
			}

		}
	}

}
