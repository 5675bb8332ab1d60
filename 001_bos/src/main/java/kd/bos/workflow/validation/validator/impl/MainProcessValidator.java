/*
 * Checks a workflow main process definition and gathers the data needed to check what it refers
 * to. validate appends a ValidationError for each rule the process breaks: it needs exactly one
 * start and one end event, a valid business id, balanced fork and join nodes in audit flows,
 * correctly wired compensation in business flows, a bill, and a single participant-calculation
 * plugin. It works on one copy of the caller's key map, and every check writes into that copy, so
 * objName, objType and info set by an earlier check stay on later errors unless overwritten. When
 * the start event carries a control-intensity sequence, validateSequence walks outgoing flows
 * depth-first, and isPreviousNode lets it ignore failures reached through backward flows.
 * collectValidationDatas turns the organisation, bill, plugins, exception operations, startup
 * conditions and start-item entities into ValidationData entries.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CompensateBackSet;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NodeControlIntensity;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.MainProcessValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Adds the main-process rules to MainProcessValidatorImpl; it keeps no fields, so all state lives
 * in the maps and sets passed between methods.
 */
public class MainProcessValidator extends MainProcessValidatorImpl {

	/**
	 * Errors are only appended; nothing is returned or thrown for a rule failure, so one call can
	 * report several problems.
	 */
	@Override
	public void validate(kd.bos.workflow.bpmn.model.Process mainProcess, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		// The caller's map is copied so that the info, objName and objType written below do not
		// leak back into keyMapIn; systemError is the default type for every error built from this
		// copy.
		Map<String, Object> keyMap = new HashMap<>(16);
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		List<StartEvent> startEvents = mainProcess.findFlowElementsOfType(StartEvent.class);

		// A null list, an empty list and a list with two or more start events all give the same
		// error, and then the sequence check is skipped entirely.
		if (startEvents == null || startEvents.size() != 1) {
			String info = ResManager.loadKDString("流程必须有且仅有一个开始节点", "MainProcessValidator_0", "bos-wf-engine",
					new Object[0]);
			keyMap.put("info", info);
			errors.add(ValidatorUtil.getValidationError(keyMap));
		} else{
			Set<String> nodeIds = new HashSet<>();
			Set<String> sequenceFlowIds = new HashSet<>();
			StartEvent startEvent = startEvents.get(0);
			// The sequence walk runs only when the start event itself has a sequence; since
			// prevNode is null, the start is compared against -1.
			if (startEvent.getControlIntensity() != null && startEvent.getControlIntensity().getSequence() != null) {
				// The model comes from the uncopied input map and is used only by isPreviousNode
				// while checking flows.
				BpmnModel bpmnModel = (BpmnModel) keyMapIn.get("bpmnModel");
				FlowNode[] errorNodes = validateSequence(bpmnModel, nodeIds, sequenceFlowIds, startEvent, null);
				nodeIds.clear();
				sequenceFlowIds.clear();
				// validateSequence returns either null or a two-element {previous, current} pair,
				// so the length test just guards the indexing below.
				if(errorNodes != null && errorNodes.length == 2){
					FlowNode node = errorNodes[0];
					Integer nodeSeq = node.getControlIntensity() != null ? node.getControlIntensity().getSequence() : null;
					FlowNode nextNode = errorNodes[1];
					Integer nextNodeSeq = nextNode.getControlIntensity() != null ? nextNode.getControlIntensity().getSequence() : null;
					// Both sequences are printed, and null is shown when a node has no control
					// intensity; for example, prev 3 followed by current 2 names both nodes with
					// their numbers.
					String info = ResManager.loadKDString(String.format("%1$s(%2$s) 节点顺序(%3$s) 与 %4$s(%5$s) 节点顺序(%6$s)设置有误，请检查。", node.getName(), node.getNumber(), nodeSeq, nextNode.getName(), nextNode.getNumber(), nextNodeSeq) ,
							"MainProcessValidator_28", "bos-wf-engine", new Object[0]);
					keyMap.put("info", info);
					// Both node names are joined into objName; this value stays in keyMap and also
					// labels the end-event and split/join errors below unless a later step
					// replaces it.
					keyMap.put("objName", String.format( "%s、%s", node.getName(), nextNode.getName()));
					keyMap.put("objType", ResManager.loadKDString("控制强度信息", "MainProcessValidator_29", "bos-wf-engine", new Object[0]));
					errors.add(ValidatorUtil.getValidationError(keyMap));
				}
			}
		}

		List<EndEvent> endEvents = mainProcess.findFlowElementsOfType(EndEvent.class);

		// As with start events, null, zero or several end events all produce a single error.
		if (endEvents == null || endEvents.size() != 1) {
			String info = ResManager.loadKDString("流程必须有且仅有一个结束节点", "MainProcessValidator_1", "bos-wf-engine",
					new Object[0]);
			keyMap.put("info", info);
			errors.add(ValidatorUtil.getValidationError(keyMap));
		}

		String businessId = mainProcess.getBusinessId();
		String number = mainProcess.getNumber();
		// With no business id of its own, the process borrows one from the most recently modified
		// stored definition with the same key, and falls back to the process number when that
		// stored id is blank; if no definition is found, the blank id goes on to validation
		// unchanged.
		if (StringUtils.isBlank(businessId)) {
			// 未设置业务编码时，取最近修改的已有流程定义的业务编码
			RepositoryService repositoryService = ServiceFactory.getService(WorkflowService.class)
					.getRepositoryService();
			QFilter[] filters = new QFilter[] { new QFilter("key", "=", number) };
			List<ProcessDefinitionEntity> procDefs = repositoryService.findEntitiesByFilters(
					"wf_processdefinition", filters, "businessid", "modifydate desc");
			if (CollectionUtils.isNotEmpty(procDefs) && procDefs.get(0) != null) {
				String procdefBusinessId = procDefs.get(0).getBusinessId();
				businessId = StringUtils.isBlank(procdefBusinessId) ? number : procdefBusinessId;
			}
		}
		// A non-blank message from WfUtils means the business id was rejected; that message
		// becomes the error text as it stands.
		String errorMsg = WfUtils.validateBusinessId(businessId);
		if (StringUtils.isNotBlank(errorMsg)) {
			keyMap.put("info", errorMsg);
			keyMap.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
			keyMap.put("objType",  ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
			errors.add(ValidatorUtil.getValidationError(keyMap));
		}

		// 审批流中拆分和汇聚必须成对出现
		List<FlowElement> elements = mainProcess.getFlowElementList();

		// Only audit flows are checked for fork/join balance and boundary-to-join paths.
		if (ProcessType.AuditFlow.name().equals(mainProcess.getProcessType())) {
			// A running balance: each all-must-meet fork adds one and each all-arrive join
			// subtracts one. For example, two such forks and one such join leave 1 and raise the
			// error; the order of the nodes is not checked, and a node that is both kinds adds
			// zero.
			int pair = 0;

			for (FlowElement e : elements) {
				if (e instanceof FlowNode) {
					FlowNode node = (FlowNode) e;
					if (node.getFork() != null && node.getFork() && "leavewhenallmeet".equals(node.getOutSet())) {
						pair++;
					}
					if (node.getJoin() != null && node.getJoin() && "enterwhenallarrive".equals(node.getInSet())) {
						pair--;
					}
				}
			}

			// Any non-zero balance, in either direction, gives the same message.
			if (pair > 0 || pair < 0) {
				String info = ResManager.loadKDString("流程中拆分和汇聚必须成对出现", "MainProcessValidator_2", "bos-wf-engine",
						new Object[0]);
				keyMap.put("info", info);
				errors.add(ValidatorUtil.getValidationError(keyMap));
			}

			// The fork/join model is built here; any exception it throws, including a
			// ClassCastException from the cast below, is reported as a parse error instead of
			// stopping validation.
			try{
				mainProcess.getForkJoinModels();
				mainProcess.getNodeAffectJoinNodeComeFlow();
				// For each group of nodes in a boundary, the loop looks for a flow that leaves the
				// group and lands on a join node.
				Map<String, List<FlowNode>> inBoundaryNodes = mainProcess.getBoundaryNodes();
				boolean boundaryToJoin = false;
				for (Map.Entry<String, List<FlowNode>> boundaryEntry : inBoundaryNodes.entrySet()) {
					List<FlowNode> inCurrBoundaryNodes = boundaryEntry.getValue();
					for (FlowNode f : inCurrBoundaryNodes) {
						for (SequenceFlow of : f.getOutgoingFlows()) {
							FlowNode otNode = (FlowNode) of.getTargetFlowElement();
							// Because of short-circuiting, the flag is assigned only for targets
							// outside the group, so a join inside the group never sets it; the
							// three breaks stop at the first hit.
							if (!inCurrBoundaryNodes.contains(otNode)
									&& (boundaryToJoin = ForkJoinUtils.isJoinNode(otNode))) {
								break;
							}
						}
						if (boundaryToJoin) {
							break;
						}
					}
					if (boundaryToJoin) {
						break;
					}
				}
				if (boundaryToJoin) {
					String info = ResManager.loadKDString("边界事件不能从汇聚节点进入主流程", "MainProcessValidator_13",
							"bos-wf-engine", new Object[0]);
					keyMap.put("info", info);
					errors.add(ValidatorUtil.getValidationError(keyMap));
				}
			} catch (Exception e) {
				// The exception message is appended to the localised text, so the user sees which
				// fork/join link failed.
				String info = String.format( ResManager.loadKDString("流程分支汇聚模型解析错误，请修改分支汇聚相关节点连线，信息：%1$s", "MainProcessValidator_103",
						"bos-wf-engine", new Object[0]) , e.getMessage());
				keyMap.put("info", info);
				errors.add(ValidatorUtil.getValidationError(keyMap));
			}



		}

		// Business flows only: compensation tasks must be fed solely by compensation boundary
		// events.
		if (ProcessType.BizFlow.name().equals(mainProcess.getProcessType())) {
			List<CompensateTask> compensateTasks = mainProcess.findFlowElementsOfType(CompensateTask.class);
			for (CompensateTask task : compensateTasks) {
				String activityName = task.getName();
				List<SequenceFlow> flows = task.getIncomingFlows();
				// A compensation task with no incoming flow is reported once, and its flows are
				// then skipped.
				if (flows.isEmpty()) {
					String info = ResManager.loadKDString("补偿服务节点只能同补偿事件连在一起。", "MainProcessValidator_30",
							"bos-wf-engine", new Object[0]);
					keyMap.put("info", info);
					ValidationError error = ValidatorUtil.getValidationError(keyMap);
					error.setObjName(activityName);
					errors.add(error);
					continue;
				}
				// Every incoming flow is checked. A boundary-event source adds one error for each
				// definition that is not a compensation one, so a single flow can add several
				// errors; any other kind of source adds one.
				for (SequenceFlow flow : flows) {
					if (flow.getSourceFlowElement() instanceof BoundaryEvent) {
						BoundaryEvent boundaryEvent = (BoundaryEvent) flow.getSourceFlowElement();
						for (EventDefinition es : boundaryEvent.getEventDefinitions()) {
							if (!(es instanceof CompensateEventDefinition)) {
								String info = ResManager.loadKDString("补偿服务节点只能同补偿事件连在一起。",
										"MainProcessValidator_30", "bos-wf-engine", new Object[0]);
								keyMap.put("info", info);
								ValidationError error = ValidatorUtil.getValidationError(keyMap);
								error.setObjName(activityName);
								errors.add(error);
							}
						}
					} else {
						String info = ResManager.loadKDString("补偿服务节点只能同补偿事件连在一起。",
								"MainProcessValidator_30", "bos-wf-engine", new Object[0]);
						keyMap.put("info", info);
						ValidationError error = ValidatorUtil.getValidationError(keyMap);
						error.setObjName(activityName);
						errors.add(error);
					}
				}
			}
			List<BoundaryEvent> boundaryEvents = mainProcess.findFlowElementsOfType(BoundaryEvent.class);
			for (BoundaryEvent event : boundaryEvents) {
				// The boundary check uses the type string rather than the definition classes; zero
				// outgoing flows passes, more than one fails, and exactly one must end at a
				// CompensateTask.
				if ("BoundaryCompensateEvent".equals(event.getType())) {
					String activityName = event.getName();
					List<SequenceFlow> outFlows = event.getOutgoingFlows();
					ValidationError error;

					if (outFlows.size() > 1) {
						String info = ResManager.loadKDString("一个补偿事件节点最多添加一个补偿服务节点。",
								"MainProcessValidator_31", "bos-wf-engine", new Object[0]);
						keyMap.put("info", info);
						error = ValidatorUtil.getValidationError(keyMap);
						error.setObjName(activityName);
						errors.add(error);
					} else if (!outFlows.isEmpty()) {
						if (!(outFlows.get(0).getTargetFlowElement() instanceof CompensateTask)) {
							String info = ResManager.loadKDString("补偿事件节点上只能添加补偿服务节点。",
									"MainProcessValidator_32", "bos-wf-engine", new Object[0]);
							keyMap.put("info", info);
							error = ValidatorUtil.getValidationError(keyMap);
							error.setObjName(activityName);
							errors.add(error);
						}
					}

					// The back-node settings are checked for each compensation definition on the
					// event.
					for (EventDefinition e : event.getEventDefinitions()) {
						if (e instanceof CompensateEventDefinition) {
							validateCompensateBoundary(errors, keyMap, activityName, e);
						}
					}
				}
			}
		}

		// 单据不能为空
		String entraBill = mainProcess.getEntraBill();
		// The bill is the only check that sets objName and objType to process settings / basic
		// information, and those values stay for the checks after it.
		if (StringUtils.isEmpty(entraBill)) {
			String info = ResManager.loadKDString("单据 不能为空", "MainProcessValidator_4", "bos-wf-engine",
					new Object[0]);
			keyMap.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
			keyMap.put("objType",  ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
			keyMap.put("info", info);
			errors.add(ValidatorUtil.getValidationError(keyMap));
		}

		// 使能情况下，根据场景校验
		AllowNextPersonSettingModel allowNextPersonSettingModel = mainProcess.getAllowNextPersonSettingModel();
		// Applies only when next-person assignment at start is switched on and its scene is
		// assign; a blank list of follow-up nodes is an error.
		if (allowNextPersonSettingModel != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
			AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
			if (allowNextPersonSetting != null) {
				String personScene = allowNextPersonSetting.getAllowNextPersonScene();
				if ("assign".equals(personScene)) {
					String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
					if (StringUtils.isBlank(nextNodeAssignValue)) {
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						String info = ResManager.loadKDString("后续节点不能为空", "MainProcessValidator_24", "bos-wf-engine",
								new Object[0]);
						// The fields are set on the error object instead of in keyMap, so this
						// error uses type error while keyMap keeps systemError for later errors.
						validationError.setInfo(info);
						validationError
								.setObjName(ResManager.loadKDString("流程设置", "MainProcessValidator_25",
										"bos-wf-engine", new Object[0]));
						validationError.setObjType(ResManager.loadKDString("流程启动时指定参与人",
								"MainProcessValidator_26", "bos-wf-engine", new Object[0]));
						validationError.setInfoType("error");
						errors.add(validationError);
					}
				}
			}
		}

		//再过滤一下计算参与人事件
		List<ActivitiListener> executeListeners = mainProcess.getExecutionListeners();
		// More than one execution listener on the calculate_participant event is an error; zero or
		// one passes.
		if(WfUtils.isNotEmptyForCollection(executeListeners)){
			int num = 0;
			for(ActivitiListener eventListener : executeListeners){
				if("calculate_participant".equals(eventListener.getEvent())){
					num+=1;
				}
			}
			if(num > 1){
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				String info = ResManager.loadKDString("计算任务参与人时，只能设置一个流程插件", "MainProcessValidator_27", "bos-wf-engine", new Object[0]);
				validationError.setInfo(info);
				validationError.setObjName(ResManager.loadKDString("流程设置", "MainProcessValidator_25", "bos-wf-engine", new Object[0]));
				validationError.setObjType(ResManager.loadKDString("流程插件", "MainProcessValidator_10", "bos-wf-engine", new Object[0]));
				validationError.setInfoType("error");
				errors.add(validationError);
			}
		}
	}

	/**
	 * The caller's keyMap is written to directly, so the info and objType set here remain in
	 * validate's copy for the checks that follow.
	 */
	private void validateCompensateBoundary(List<ValidationError> errors, Map<String, Object> keyMap,
			String activityName, EventDefinition es) {
		ValidationError error;
		CompensateEventDefinition ces = (CompensateEventDefinition) es;
		List<CompensateBackSet> bcs = ces.getBackSet();
		// Collects the error codes already seen, to find repeats within this one definition.
		Set<String> errorCodes = new HashSet<String>(16);
		String objType = ResManager.loadKDString("异常回退节点设置", "MainProcessValidator_35", "bos-wf-engine",
				new Object[0]);
		// Null entries are skipped. Every other entry is checked for an empty error code or back
		// node and for a repeat code; for codes A, B, A, only the third entry gets the repeat
		// error.
		for (CompensateBackSet bc : bcs) {
			if (bc != null) {
				String errorCode = bc.getErrorCode();
				if (WfUtils.isEmpty(errorCode) || WfUtils.isEmpty(bc.getBackNode())) {
					String info = ResManager.loadKDString("当异常发生时和回退到此节点均不能为空。",
							"MainProcessValidator_33", "bos-wf-engine", new Object[0]);
					keyMap.put("info", info);
					keyMap.put("objType", objType);
					error = ValidatorUtil.getValidationError(keyMap);
					error.setObjName(activityName);
					errors.add(error);
				}
				if (errorCodes.contains(errorCode)) {
					String info = ResManager.loadKDString("当异常发生时不能重复。", "MainProcessValidator_34",
							"bos-wf-engine", new Object[0]);
					keyMap.put("info", info);
					keyMap.put("objType", objType);
					error = ValidatorUtil.getValidationError(keyMap);
					error.setObjName(activityName);
					errors.add(error);
				}
				// Empty or null codes are added as well, so two entries with no code give the
				// empty error twice and the repeat error once.
				errorCodes.add(errorCode);
			}

		}
	}

	/**
	 *  验证节点控制强度中的顺序属性
	 * @param bpmnModel 模型变量
	 * @param nodeIds 验证点的id列表
	 * @param sequenceFlowIds 验证线条的id列表
	 * @param element 当前节点
	 * @param prevNode 前一个节点
	 * @return FlowNode 数组
	 */
	private FlowNode[] validateSequence(BpmnModel bpmnModel, Set<String> nodeIds, Set<String> sequenceFlowIds, FlowNode element, FlowNode prevNode) {
		/*
			验证规则，当前节点的顺序必须大于上一个节点的顺序

		 */
		nodeIds.add(element.getId());
		// -1 stands for no limit from the previous node, when there is none or it has no sequence;
		// so a sequence of 0 passes, while a negative one fails.
		int index = -1;
		// 前置节点验证
		if (prevNode != null){
			NodeControlIntensity prevControlIntensity = prevNode.getControlIntensity();
 			if (prevControlIntensity != null){
 				if (prevControlIntensity.getSequence() != null){
					index = prevControlIntensity.getSequence();
				}
			}
		}
		// A node without a sequence ends the walk on that path: its successors are not visited, so
		// nodes after it are never compared.
		NodeControlIntensity controlIntensity = element.getControlIntensity();
		if (controlIntensity != null){
			if (controlIntensity.getSequence() != null){
				int sequence = (int) controlIntensity.getSequence();
				//校验失败，返回前置节点及当前节点
				if (sequence <= index){
					return new FlowNode[]{prevNode, element};
				}
				List<SequenceFlow> flows = element.getOutgoingFlows();
				if (flows != null && !flows.isEmpty()) {
					for (SequenceFlow flow : flows) {
						if (flow.getTargetFlowElement() instanceof FlowNode) {
							FlowNode flowNode = (FlowNode) flow.getTargetFlowElement();
							// A flow's id is recorded before the walk descends into it, so each
							// flow is followed once; a node reached again through a different flow
							// is checked again against that new predecessor.
							if (nodeIds.contains(flowNode.getId()) && sequenceFlowIds.contains(flow.getId())){continue;}
							sequenceFlowIds.add(flow.getId());
							FlowNode[] result = validateSequence(bpmnModel, nodeIds, sequenceFlowIds, flowNode, element);
							// A failure found through a flow whose target the model lists as a
							// previous node of this element is treated as a loop back and dropped,
							// together with any failure deeper down that flow; the walk then goes
							// on to the next flow.
							if (result != null && !isPreviousNode(bpmnModel, flowNode, element)){
								// 找到明确的错误节点，直接返回。
								return result;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 判断当前的目标节点(flowNode)是否当前节点(element)的前置节点。
	 * @param bpmnModel 表示模型变量
	 * @param flowNode 表示目标节点
	 * @param element 表示当前节点
	 * @return boolean 类型
	 */
	private boolean isPreviousNode(BpmnModel bpmnModel, FlowElement flowNode, FlowElement element){
		// Targets are matched to previous nodes by id, not by object identity.
		List<FlowElement> prevNodes =  bpmnModel.getPreviousNodes(element.getId());
		for (FlowElement node : prevNodes){
			if (node.getId().equals(flowNode.getId())){
				return true;
			}
		}
		return  false;
	}

	/**
	 * Builds the data for checks that run later, without validating anything itself; every entry
	 * starts as type error, labelled with process settings and basic information.
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process mainProcess, List<ValidationData> validationDatas,
			Map<String, Object> keyMapIn) {
		Map<String, Object> keyMap = new HashMap<>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "error");
		keyMap.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
		keyMap.put("objType",  ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));

		// 单据
		String entraBill = mainProcess.getEntraBill();
		String infoOrg = ResManager.loadKDString("所属组织 ", "MainProcessValidator_7", "bos-wf-engine", new Object[0]);
		// The organisation entry is always added first, even when the process has no bill.
		String orgId = String.valueOf(mainProcess.getOrgUnitId());
		ValidationInfo vInfo = ValidatorUtil.buildValidationInfo(keyMap);
		vInfo.setInfo(infoOrg);
		validationDatas.add(ValidatorUtil.getValidationDataByOrg("org", orgId, vInfo));
		// Without a bill, nothing after the organisation entry is collected: no plugins, exception
		// operations, conditions or start items.
		if (StringUtils.isEmpty(entraBill)) {
			return;
		}
		String info = ResManager.loadKDString("单据", "MainProcessValidator_8", "bos-wf-engine", new Object[0]);
		ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
		validationInfo.setInfo(info);
		validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entraBill, validationInfo));

		// 流程插件
		List<ActivitiListener> executionListeners = mainProcess.getExecutionListeners();

		// objType and info are changed before the plugins are collected, and they stay changed for
		// the later steps.
		keyMap.put("objType", ResManager.loadKDString("流程控制", "MainProcessValidator_9", "bos-wf-engine", new Object[0]));

		keyMap.put("info", ResManager.loadKDString("流程插件 ", "MainProcessValidator_10", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromActivitiListener(executionListeners, validationDatas, entraBill, keyMap);

		// 单据例外操作
		List<BillExceptionOp> billExceptionOps = mainProcess.getBillExceptionOp();

		// Each exception operation gives one bill-operation entry, whose label joins the fixed
		// text and the operation name.
		if (billExceptionOps != null && billExceptionOps.size() > 0) {
			for (BillExceptionOp billExceptionOp : billExceptionOps) {
				String objType = ResManager.loadKDString("流程控制", "MainProcessValidator_9", "bos-wf-engine",
						new Object[0]);
				String info1 = ValidatorUtil
						.strConcat(ResManager.loadKDString("单据例外 操作 ", "MainProcessValidator_11", "bos-wf-engine", new Object[0]),
								billExceptionOp.getOpername());
				ValidationInfo validationInfo1 = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo1.setInfo(info1);
				validationInfo1.setObjType(objType);
				validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation",
						entraBill, billExceptionOp.getOper(), validationInfo1));
			}
		}
		// 启动条件
		ConditionalRuleEntity startupcondrule = mainProcess.getStartupcondrule();
		// objName and objType are reset because the plugin step changed objType; ruleType passes
		// the rule's type on to the condition collector.
		if (startupcondrule != null) {
			List<ConditionalEntity> conditionRules = startupcondrule.getEntryentity();
			keyMap.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
			keyMap.put("objType",  ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
			keyMap.put("info", ResManager.loadKDString("启动条件 ", "MainProcessValidator_12", "bos-wf-engine", new Object[0]));
			keyMap.put("ruleType",startupcondrule.getType());
			ValidatorUtil.collectValidationDatasFromConditionRules(mainProcess,conditionRules,validationDatas,keyMap,null);
		}
		// 相关单据实体(仅业务流程)
		List<StartItem> startItems = mainProcess.getStartItems();
		// Start items are collected only for business flows, and items missing an entity number,
		// name or node id are skipped.
		if (ProcessType.BizFlow.name().equals(mainProcess.getProcessType()) &&
				WfUtils.isNotEmptyForCollection(startItems)) {
			for (StartItem startItem : startItems) {
				String entityNumber = startItem.getEntitynumber();
				String entityName = startItem.getEntityname();
				String nodeIdStr = startItem.getNodeid();
				if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(entityName) || StringUtils.isEmpty(nodeIdStr)) {
					continue;
				}
				this.addSingleBizEntityValidData(keyMap, validationDatas, entityNumber, entityName, nodeIdStr);
			}
		}
	}

	/**
	 * 添加单个业务流程相关单据实体的检验数据对象
	 */
	private void addSingleBizEntityValidData(Map<String, Object> keyMap, List<ValidationData> validationDatas, String entityNumber, String entityName, String nodeId) {
		// The object type is set again on the info object, since keyMap may still hold the value
		// written by the startup-condition step.
		ValidationInfo startItemsValidInfo = ValidatorUtil.buildValidationInfo(keyMap);
		startItemsValidInfo.setObjType(ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
		// Type systemError overrides the type error copied from keyMap, so problems with
		// start-item entities are reported as system errors.
		startItemsValidInfo.setInfoType("systemError");
		startItemsValidInfo.setInfo(String.format(ResManager.loadKDString("启动项中的单据实体(%s) ", "MainProcessValidator_36", "bos-wf-engine", new Object[0]), entityName));
		ValidationData startItemsValidData = ValidatorUtil.getValidationDataByBill("bill", entityNumber, startItemsValidInfo);
		// The general map carries the start item's node id and a flag marking the entry as a
		// business-flow entity check.
		Map<String, Object> generalMap = new HashMap<>(2);
		generalMap.put("nodeId", nodeId);
		generalMap.put("isBizFlowEntityValid", Boolean.TRUE);
		startItemsValidData.setGeneralMap(generalMap);
		validationDatas.add(startItemsValidData);
	}
}
