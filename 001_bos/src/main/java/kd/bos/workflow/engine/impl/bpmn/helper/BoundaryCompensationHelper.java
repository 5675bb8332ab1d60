/*
 * Runs compensation in a workflow process when a BPMN error reaches a node with a compensate
 * boundary event. It finds the back-set for the error code, then walks backward from the failing
 * node toward the configured back node, firing compensation event subscriptions one node at a
 * time. When a compensate task ends, dealCompensateNodeEnd resumes the walk from the normal node
 * that task is attached to, using error context kept in the variables BACKSETNODE,
 * compensationErrorCode, triggerCompensationNode, compensationErrorMessage and
 * triggerCompensationExecuteExe. When nothing further can be compensated, endCompensation groups
 * executions by business key, closes active groups whose bill is gone, and parks dead-letter jobs
 * on the back node. All of this work runs inside the current CommandContext.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CompensateBackSet;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateOperation;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillRelationInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CompensateEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionGroup;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WfTraceType;

/**
 * 边界补偿事件处理
 */
public class BoundaryCompensationHelper {

	/**
	 * Shared by every static method to trace each compensation step and its bill keys.
	 */
	protected static Log logger = LogFactory.getLog(BoundaryCompensationHelper.class);

	/**
	 * @Description 触发补偿
	 *
	 * @param error
	 * @param execution
	 * @param commandContext
	 * @return 是否触发了补偿
	 */
	public static boolean triggerCompensation(BpmnError error, DelegateExecution execution,
			CommandContext commandContext) {

		// Only engine ExecutionEntity instances take part in compensation; any other
		// DelegateExecution falls through to the final return false.
		if (execution instanceof ExecutionEntity) {
			ExecutionEntity e = (ExecutionEntity) execution;
			FlowElement ele = e.getCurrentFlowElement();
			ExecutionEntity superExecution = e.getSuperExecution();
			CompensateBackSet backSet;
			// When the failing execution runs in a called subprocess, the back-set is looked up on
			// the node of the super execution in the parent process, and the rest of the method
			// works on that super execution.
			if (superExecution != null) {
				execution = superExecution;
				ele = superExecution.getCurrentFlowElement();
				backSet = mapperBackNode(superExecution, ele.getId(), error.getErrorNumber());
			} else {
				backSet = mapperBackNode(e, ele.getId(), error.getErrorNumber());
			}
			// A null back-set means no compensate boundary event attached to the node declares
			// this error code, so nothing is triggered.
			boolean triggerCompensation = backSet != null;
			if (triggerCompensation) {
				//判断是否自动重试
				if(backSet.isRetry() && WfTraceType.getOrCreate().getJobInfo() != null) {
					Long jobId = WfTraceType.getOrCreate().getJobInfo().getCurrentJobId();
					JobEntity currentJob = commandContext.getJobEntityManager().findById(jobId);
					if (currentJob != null && currentJob.getRetries() > 0) {
						return false;
					}
				}
				Map<String, Object> passVars = new HashMap<>(16);
				String backNode = backSet.getBackNode();
				String errorOccurNode = execution.getCurrentFlowElement().getId();
				String errorCode = error.getErrorNumber();

				// Reads any message already stored on the execution; the subprocess branch below
				// copies this value onto the super execution.
				String exceMsg = (String) execution.getVariable("compensationErrorMessage");
				if (WfUtils.isNotEmpty(exceMsg)) {
					execution.removeVariables(passVars.keySet());
				}

				logger.info(String.format("节点[%s]发生异常[%s],当前执行实例[%s],父流程[%s],回退节点[%s],异常信息[%s]", errorOccurNode,
						errorCode, execution, superExecution, backNode, WfUtils.getExceptionStacktrace(error)));
				// Subprocess case: the child process instance is abandoned through the agenda, and
				// the error code and message are recorded on the super execution. No backward walk
				// is started here.
				if (superExecution != null) {
					//子流程发生异常时直接中止子流程
					ILocaleString cause = WfUtils.getPromptWordLocaleString("补偿终止。", "BoundaryCompensationHelper_0",
							"bos-wf-engine");
					commandContext.getAgenda().planAbandonProcessOperation(e, cause, "compensationAbort", null);
					superExecution.setVariable("enterBdyCompensateErrorCode", error.getErrorNumber());
					superExecution.setVariable("compensationErrorMessage", exceMsg);
				} else {
					// Main process case: the error context is packed into passVars, which are
					// handed to the thrown compensation events and read back as locals by
					// dealCompensateNodeEnd when each compensate task finishes.
					passVars.put("triggerCompensationExecuteExe", execution.getId());
					passVars.put("compensationErrorCode", errorCode);
					passVars.put("BACKSETNODE", backNode);
					passVars.put("compensationErrorMessage", WfUtils.getExceptionStacktrace(error));
					passVars.put("triggerCompensationNode", errorOccurNode);
					// The walk starts with only the failing execution's business key; passing true
					// makes the failing node itself a compensation candidate.
					List<String> errorPks = new ArrayList<>(4);
					errorPks.add(e.getBusinessKey());
					executeCompensationStepBySetp((FlowNode) ele, (ExecutionEntity) execution, errorPks, errorCode,
							backNode, errorOccurNode, true, passVars);
					
				}
				// True tells the caller the error was taken over by compensation on either branch.
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans the process's boundary events for those attached to eleId and, within their compensate
	 * event definitions, returns the first back-set whose error code equals code, in list order;
	 * returns null when none matches.
	 */
	private static CompensateBackSet mapperBackNode(ExecutionEntity e, String eleId, String code) {
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil
				.getProcessByProcInstId(e.getProcessInstanceId());
		List<BoundaryEvent> boundaryEvents = process.findFlowElementsOfType(BoundaryEvent.class, true);
		for (BoundaryEvent event : boundaryEvents) {
			if (event.getAttachedToRefId().equals(eleId)) {
				List<EventDefinition> eventDefs = event.getEventDefinitions();
				for (EventDefinition eds : eventDefs) {
					if (eds instanceof CompensateEventDefinition) {
						List<CompensateBackSet> backSets = ((CompensateEventDefinition) eds).getBackSet();
						if (backSets != null) {
							for (CompensateBackSet bs : backSets) {
								if (bs.getErrorCode().equals(code)) {
									return bs;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @Description 逐步执行补偿
	 *
	 * @param execution
	 */
	public static void executeCompensationStepBySetp(FlowNode curExecuteNode, ExecutionEntity execution,
			List<String> errorBizPks, String errorCode, String backNode, String errorOccurNode, boolean firstTrigger, Map<String, Object> passVars) {
		logger.info(String.format("寻找补偿事件：当前节点[%s]，进入execution[%s]，错误单据[%s]，回退节点[%s]，错误发生节点[%s]", curExecuteNode.getId(),
				execution, WfUtils.listToString(errorBizPks, ","), backNode, firstTrigger));
		// Pairs come back ordered from the current node backward, so the loop below tries the
		// nearest compensatable node first.
		Map<FlowNode, FlowNode> compensateNodesPair = getCompensateNodesPair(curExecuteNode, execution, errorCode,
				backNode, firstTrigger);
		ExecutionEntityManager executionMgr = Context.getCommandContext().getExecutionEntityManager();
		boolean compensated = false;
		if (!compensateNodesPair.isEmpty()) {
			EventSubscriptionEntityManager eventSubMgr = Context.getCommandContext()
					.getEventSubscriptionEntityManager();
			for (Map.Entry<FlowNode, FlowNode> compensatePair : compensateNodesPair.entrySet()) {
				FlowNode continueMainNode = compensatePair.getKey();
				logger.info(String.format("补偿路径[%s-%s]", continueMainNode.getId(), compensatePair.getValue().getId()));
				// Loads the compensate node's subscriptions for the whole process instance; they
				// are narrowed to the relevant bills next.
				List<CompensateEventSubscriptionEntity> allCompensates = eventSubMgr
						.findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(execution.getProcessInstanceId(),
								compensatePair.getValue().getId());
				if (!allCompensates.isEmpty()) {
					List<String> pks = errorBizPks;
					// When the candidate node is upstream of the executing node, the error bill
					// keys are mapped through the execution conversion records from curExecuteNode
					// to the candidate node, so subscriptions are matched against the keys the
					// bills had at that node.
					if (!continueMainNode.getId().equals(curExecuteNode.getId())) {
						pks = Context.getCommandContext().getExeConversionEntityManager().getSourceBusinesskeys(errorBizPks,
								continueMainNode.getId(), curExecuteNode.getId(), execution.getProcessInstanceId());
						logger.info(String.format("获取目标节点[%s]的单据[%s]", continueMainNode.getId(),
								WfUtils.listToString(pks, ",")));
					}
					// Drops subscriptions whose business key is not among pks; the iterator allows
					// removal while traversing the list returned by the manager.
					Iterator<CompensateEventSubscriptionEntity> iter = allCompensates.iterator();
					while (iter.hasNext()) {
						CompensateEventSubscriptionEntity ces = iter.next();
						if (!pks.contains(ces.getBusinesskey())) {
							iter.remove();
						}
					}
					// Only the first node with a matching subscription is compensated per call;
					// the break leaves the rest of the walk to dealCompensateNodeEnd after that
					// compensate task finishes.
					if (!allCompensates.isEmpty()) {
						logger.info("找到补偿事件");
						ScopeUtil.throwCompensationEvent(allCompensates, execution, false, passVars);
						compensated = true;
						break;
					}
				}
			}
		}
		// On the first trigger the failing execution is closed whether or not a compensation was
		// thrown: its activity end is recorded first, then its parent and itself are deactivated,
		// its child branch executions deleted and its runtime data removed.
		if (firstTrigger) {
			logger.info(String.format("异常发生节点在本节点的补偿更新当前单据实例清理和关闭。[%s]", execution));
			Context.getCommandContext().getHistoryManager().recordActivityEnd(execution, "compensation delete");
			execution.getParent().setActive(false);
			executionMgr.update(execution.getParent());
			// 删除该当前执行实例的分支实例
			Collection<ExecutionEntity> childExecutions = executionMgr
					.findChildExecutionsByParentExecutionId(execution.getId());
			for (ExecutionEntity childExecution : childExecutions) {
				executionMgr.deleteExecutionAndRelatedData(childExecution, null, false);
			}
			execution.setActive(false);
			executionMgr.update(execution);
			// 删除异常关联的数据
			executionMgr.deleteDataForExecution(execution, "compensation delete", false, false);
		}
		// Nothing left to compensate between the current node and the back node, so the walk ends
		// and the bills are sent back to the back node.
		if (!compensated) {

			// Holds the id of the execution where the error occurred, stored by
			// triggerCompensation.
			Long triggerErrorExeId = (Long) execution.getVariable("triggerCompensationExecuteExe");

			ExecutionEntity errorOccurExe = executionMgr.findById(triggerErrorExeId);
			// If that execution can no longer be found on the first trigger, the current execution
			// is taken as the error source.
			if (firstTrigger && errorOccurExe == null) {
				errorOccurExe = execution;
			}
			List<String> stopPks = new ArrayList<>();
			stopPks.add(errorOccurExe.getBusinessKey());
			// When the back node differs from the error node, the error bill key is converted into
			// the source keys that existed at the back node; an empty result means there is no
			// bill to restart, so a WFException is thrown.
			if (!backNode.equals(errorOccurNode)) {
				// 从错误发生节点转换到目标节点
				stopPks = Context.getCommandContext().getExeConversionEntityManager().getSourceBusinesskeys(stopPks,
						backNode, errorOccurNode, execution.getProcessInstanceId());
			}
			logger.info(String.format("补偿结束，结束当前补偿；回退节点单据[%s]", WfUtils.listToString(stopPks, ",")));
			if (stopPks.isEmpty()) {
				logger.info(String.format("错误发生节点%s,回退节点%s,错误发生实例%s", errorOccurNode, backNode, triggerErrorExeId));
				throw new WFException(WFErrorCode.compensateError(), ResManager.loadKDString(
						"补偿失败，找不到回退节点对应的单据。", "BoundaryCompensationHelper_2", "bos-wf-formplugin", new Object[0]));
			}

			// The back node element is resolved from the instance's model and handed to
			// endCompensation with the bill keys to stop.
			FlowNode backNodeEle = (FlowNode) ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
					execution.getProcessInstanceId(), backNode);
			endCompensation(execution, backNodeEle, stopPks);
		}
		// 更新execution的名称
		BPMNUtil.updateExecutionActivityName(execution);
	}

	/**
	 * 
	 * @Description 从当前节点向前查找，直到回退节点为止，收集挂有对应错误码补偿任务的节点。
	 *
	 * @param curExecuteNode		当前节点
	 * @param execution				当前执行实例
	 * @param errorCode				错误码
	 * @param backNode				回退节点
	 * @param firstTrigger			第一次触发时包含当前节点
	 * @return Map<FlowNode,FlowNode>	正常流程节点—补偿节点
	 */
	private static Map<FlowNode, FlowNode> getCompensateNodesPair(FlowNode curExecuteNode, ExecutionEntity execution,
			String errorCode, String backNode, boolean firstTrigger) {

		// Candidates are the current node (first trigger only) followed by the nodes returned by
		// getPreviousNodes, in that order. A candidate is paired when its compensate boundary
		// event leads through its first outgoing flow to a CompensateTask that has an operation
		// for errorCode.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
				execution.getProcessInstanceId());
		List<FlowElement> preNodes = new ArrayList<FlowElement>(16);
		if (firstTrigger) {
			preNodes.add(curExecuteNode);
		}
		preNodes.addAll(BpmnModelUtil.getPreviousNodes(bpmnModel, curExecuteNode.getId()));
		Map<String, BoundaryEvent> attachedNodes = bpmnModel.getMainProcess().getCompensateBoundaryAttachedNodes();
		BoundaryEvent event = null;
		// 结果补偿映射，key-正常节点，value-补偿节点
		Map<FlowNode, FlowNode> compensateNodesPair = new LinkedHashMap<FlowNode, FlowNode>(16);
		for (FlowElement e : preNodes) {
			event = attachedNodes.get(e.getId());
			if (event != null && !event.getEventDefinitions().isEmpty()) {
				List<SequenceFlow> outgoingFlows = event.getOutgoingFlows();
				if (outgoingFlows != null && !outgoingFlows.isEmpty()) {

					// Only the first outgoing flow of the boundary event is inspected; any other
					// flows are ignored.
					if (outgoingFlows.get(0).getTargetFlowElement() instanceof CompensateTask) {
						CompensateTask ctask = (CompensateTask) outgoingFlows.get(0).getTargetFlowElement();
						List<CompensateOperation> operations = ctask.getOperations();
						if (operations != null) {
							for (CompensateOperation operation : operations) {
								if (operation != null && errorCode.equals(operation.getErrorCode())) {
									// Each normal node maps to its own compensate task; the break
									// stops at the first operation with the matching error code.
									compensateNodesPair.put((FlowNode) e, ctask);
									break;
								}
							}
						}
					}
				}
			}
			// The back node itself is still checked for a compensate task before the scan stops;
			// if backNode never appears, every previous node is scanned.
			if (e.getId().equals(backNode)) {
				break;
			}
		}
		return compensateNodesPair;
	}

	/**
	 * 
	 * @Description 补偿节点结束后继续执行补偿
	 *
	 * @param execution
	 * @param compensateTask
	 */
	public static void dealCompensateNodeEnd(ExecutionEntity execution, FlowElement compensateTask) {
		// The comma-separated keys compensated in this batch are read locally and then removed, so
		// a later batch does not reuse them; for example "1001,1002" yields the keys 1001 and
		// 1002.
		String compensateBizPksStr = (String) execution.getVariableLocal("batchCompensateBusinesskey");
		execution.removeVariable("batchCompensateBusinesskey");
		List<String> errorBizPks = Arrays.asList(compensateBizPksStr.split("\\,"));
		// 删除当前执行实例的补偿事件订阅
		if (!deleteEvtSubsAndJudgeCompensate(execution, compensateTask, errorBizPks)) {
			return;
		}
		FlowNode node = (FlowNode) compensateTask;
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(execution.getProcessInstanceId());
		// The map is keyed by normal node id with the attached compensate node as value, so a
		// reverse lookup by compensate task id finds the normal node that owns it.
		Map<String, FlowNode> continueNodeAttachedCompensateNode = bpmnModel.getMainProcess()
				.getCompensateNodeAttachedNodes();
		FlowNode curExecuteNode = null;
		for (Map.Entry<String, FlowNode> entry : continueNodeAttachedCompensateNode.entrySet()) {
			if (entry.getValue().getId().equals(compensateTask.getId())) {
				curExecuteNode = (FlowNode) bpmnModel.getFlowElement(entry.getKey());
				break;
			}
		}
		// Without a matching normal node the walk has no place to resume, so a WFException naming
		// the compensate node is thrown.
		if(curExecuteNode == null){
			throw new WFException(WFErrorCode.compensateError(), 
					String.format(WfUtils.getPromptWordLocaleString("关联补偿节点%s的正向节点没找到！", "BoundaryCompensationHelper_1",
						"bos-wf-engine").getLocaleValue(), node.getName()));
		}
		
		// The error context arrived as local variables from the passVars given when the
		// compensation was thrown; it is rebuilt into fresh passVars so the next compensation
		// carries the same context.
		String backNode = (String) execution.getVariableLocal("BACKSETNODE");
		String errorCode = (String) execution.getVariableLocal("compensationErrorCode");
		String errorOccurNode = (String) execution.getVariableLocal("triggerCompensationNode");
		String compensationErrorMessage = (String) execution.getVariableLocal("compensationErrorMessage");
		Object triggerCompensationExecuteExe = execution.getVariableLocal("triggerCompensationExecuteExe");
		
		Map<String, Object> passVars = new HashMap<>();
		passVars.put("triggerCompensationExecuteExe", triggerCompensationExecuteExe);
		passVars.put("compensationErrorCode", errorCode);
		passVars.put("BACKSETNODE", backNode);
		passVars.put("compensationErrorMessage", compensationErrorMessage);
		passVars.put("triggerCompensationNode", errorOccurNode);
		
		// firstTrigger false keeps the node just compensated out of the candidates; the search
		// starts at its previous nodes.
		executeCompensationStepBySetp(curExecuteNode, execution, errorBizPks, errorCode, backNode, errorOccurNode, false, passVars);
	}

	/**
	 * 
	 * @Description 删除补偿事件订阅，并判断是否继续补偿
	 *
	 * @param execution
	 * @param currentFlowElement
	 * @param compensatePks
	 * @return 是否继续补偿
	 */
	private static boolean deleteEvtSubsAndJudgeCompensate(ExecutionEntity execution, FlowElement currentFlowElement,
			List<String> compensatePks) {

		// For a user task, the walk continues only when exactly one subscription remains at this
		// node for the compensated keys, the one belonging to this execution, which is then
		// deleted. With keys A and B, the first finish sees two and returns false; the second sees
		// one and returns true.
		boolean continueCompensate = true;
		String evtSubIds = (String) execution.getVariable("batchCompensateEventSubsId");
		EventSubscriptionEntityManager eseMgr = Context.getCommandContext().getEventSubscriptionEntityManager();
		if (BpmnModelUtil.instanceofUserTask(currentFlowElement.getType())) {
			List<EventSubscriptionEntity> activeEvtSubs = eseMgr
					.findCompensateEventSubscriptionsByProcessInstanceIdPksAndActivityId(execution.getProcessInstanceId(),
							compensatePks, currentFlowElement.getId());
			continueCompensate = activeEvtSubs.size() == 1;
			for (EventSubscriptionEntity evsb : activeEvtSubs) {
				if (evsb.getBusinesskey().equals(execution.getBusinessKey())) {
					eseMgr.delete(evsb);
					break;
				}
			}
		} else {
			// For other node types, every id in batchCompensateEventSubsId is parsed with
			// Long.valueOf and deleted, and the walk always continues.
			String[] evtIds = evtSubIds.split("\\,");
			for (int i = 0; i < evtIds.length; i++) {
				eseMgr.delete(Long.valueOf(evtIds[i]));
			}
		}
		return continueCompensate;
	}

	/**
	 * 
	 * @Description 结束补偿：关闭相关的执行实例，并在回退节点上生成异常作业
	 *
	 * @param execution
	 * @param backNode
	 * @param stopPks
	 */
	public static void endCompensation(ExecutionEntity execution, FlowNode backNode, List<String> stopPks) {
		CommandContext commandContext = Context.getCommandContext();

		// 读取执行实例的单据信息
		List<ExeConversionEntity> conversions = Context.getCommandContext().getExeConversionEntityManager()
				.findExecByTagBusinesskey(new HashSet<>(stopPks));

		// Maps each target business key to its relation info, collecting every source bill from
		// the conversion records; used below to find source bills when a target bill has been
		// deleted.
		Map<String, BillRelationInfo> billInfos = new HashMap<>();

		for (ExeConversionEntity conversion : conversions) {
			String pk = conversion.getTagBusinesskey();
			BillRelationInfo info = billInfos.get(pk);
			if (info == null) {
				info = new BillRelationInfo();
				info.setBusinesskey(pk);
				info.setEntityNumber(conversion.getTagEntityNumber());
				billInfos.put(pk, info);
			}
			info.setSrcBill(conversion.getSrcEntityNumber(), conversion.getSrcBusinesskey());
		}
		logger.info(String.format("单据关系%s", SerializationUtils.toJsonString(billInfos)));
		ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
		Long procInstId = execution.getProcessInstanceId();
		
		// Executions of the process instance grouped by business key; see getAllExecutionInfos.
		Map<String, ExecutionGroup> exectionGroups = getAllExecutionInfos(procInstId, commandContext);

		// 单据仍存在，在回退节点上生成异常作业
		List<ExecutionGroup> pkExistedExes = new ArrayList<>();
		// 单据已不存在，由其源单生成异常作业
		List<ExecutionGroup> pkNotExistedExes = new ArrayList<>();
		
		for (ExecutionGroup exeGroup : exectionGroups.values()) {
			
			String businesskey = exeGroup.getBusiensskey();
			// The bill is checked against its entity; when it no longer exists, its bizflow
			// tracking and relation data are removed, whether or not it is a bill being sent back.
			boolean exsit = WfUtils.exist(exeGroup.getEntityNumber(), businesskey);
			if(!exsit) {
				logger.info(String.format("删除%s的上下游跟踪图和单据关系", businesskey));
				BizFlowUtil.deleteBizRelationData(commandContext, businesskey);
			}
			// Bills to send back: an existing bill keeps its own group for a continuation job,
			// while a deleted bill is replaced by the groups of its source bills, each added once,
			// for an execution conversion job. The continue keeps these groups from being closed.
			if (stopPks.contains(businesskey)) {
				// 要回退生成异常作业的执行实例
				if (exsit) {
					logger.info(String.format("添加%s到pkExistedExes", exeGroup));
					pkExistedExes.add(exeGroup); 
				}else {
					//当前单据不存在
					BillRelationInfo info = billInfos.get(businesskey);
					if(info != null && !info.getSrcBills().isEmpty()) {
						for(String spk : info.getSrcBills().keySet()) {
							ExecutionGroup group = exectionGroups.get(spk);
							if(!pkNotExistedExes.contains(group)) {
								pkNotExistedExes.add(group);
								logger.info(String.format("添加%s到pkNotExistedExes", exeGroup));
							}
						}
					}else {
						logger.info(String.format("单据[%s-%s-%s]没有源单", exeGroup.getEntityNumber(), businesskey, exeGroup.getBillExecution()));
					}
				}
				continue;
			}
			// Other groups are closed only when they are still active and their bill is gone;
			// groups whose bill still exists stay as they are.
			if (exeGroup.isActivie() && !exsit) {
				//只关闭活跃的
				List<ExecutionEntity> executeExes = exeGroup.getExecuteExecutions();
				for(ExecutionEntity executeExe :executeExes) {
					FlowElement currentNode = executeExe.getCurrentFlowElement();
					Long currentExeId = executeExe.getId();
					ILocaleString stopTips = WfUtils.getPromptWordLocaleString("补偿终止。", "BoundaryCompensationHelper_0",
							"bos-wf-engine");
					// For a call activity, the subprocess instance under the group's first
					// multi-instance child execution is abandoned, the execution is flagged for
					// delayed bill-exception handling with scene terminate, and its boundary
					// execution is deleted.
					if (currentNode instanceof CallActivity) {
						List<ExecutionEntity> multiProcessExes = exeGroup.getMultiChildExecution();
						if (multiProcessExes.isEmpty()) {
							logger.info(String.format("找不到节点%1$s执行实例%2$s的子流程多实例",currentNode.getId(), currentExeId));
						}
						ExecutionEntity subProcessInst;
						if ((subProcessInst = executionMgr.findSubProcessInstanceBySuperExecutionId(multiProcessExes.get(0).getId())) == null) {
							throw new WFException(WFErrorCode.billExceptionError(), String.format(ResManager.loadKDString(
									"找不到节点%1$s执行实例%2$s的子流程多实例",
									"BoundaryCompensationHelper_4", "bos-wf-engine", new Object[0]),
									currentNode.getId(), currentExeId));
						}
						logger.info(String.format("终止子流程%s", subProcessInst.getProcessInstanceId()));
						new AbandonProcessCmd(subProcessInst.getProcessInstanceId(), stopTips, "compensationAbort").execute(commandContext);
						
						executeExe.setVariableLocal("billExceptionDelayHandle", currentNode.getId()); // 延迟执行标志
						executeExe.setVariableLocal("exceptionScense", "terminate"); // 异常场景，被终止子流程
						ExecutionEntity boundaryExe = exeGroup.getBoundaryExecution();
						if (boundaryExe != null) {
							commandContext.getExecutionEntityManager().delete(boundaryExe);
						}
					} else if(BpmnModelUtil.instanceofUserTask(currentNode.getType())) {
						ExecutionEntity subProcessExe = executionMgr.findSubProcessInstanceBySuperExecutionId(currentExeId);
						if(subProcessExe != null) {
							logger.info(String.format("终止单据子流程%s", subProcessExe.getProcessInstanceId()));
							new AbandonProcessCmd(subProcessExe.getProcessInstanceId(), stopTips, "billExcepAbort").execute(commandContext);
							executeExe.setVariableLocal("billExceptionDelayHandle", currentNode.getId()); // 延迟执行标志
							executeExe.setVariableLocal("exceptionScense", "terminate"); // 异常场景，存在对应的子流程，被终止。
						}
						ExecutionEntity boundaryExe = exeGroup.getBoundaryExecution();
						if (boundaryExe != null) {
							commandContext.getExecutionEntityManager().delete(boundaryExe);
						}
						commonEndCurrentExecution(commandContext, executeExe, "cancel");
					}
				}
			}
		}
		logger.info("生成异常job");
		// 生成异常作业
		createDeadletterJob(execution, backNode, commandContext, procInstId, pkExistedExes, "async-continuation");
		createDeadletterJob(execution, backNode, commandContext, procInstId, pkNotExistedExes, "async-executionConversion");
	}

	/**
	 * 
	 * @Description 在回退节点上为每组执行实例生成异常作业
	 *
	 * @param execution
	 * @param backNode
	 * @param commandContext
	 * @param procInstId
	 * @param pkExistedExes
	 * @param jobType
	 */
	private static void createDeadletterJob(ExecutionEntity execution, FlowNode backNode,
			CommandContext commandContext, Long procInstId, List<ExecutionGroup> pkExistedExes, String jobType) {
				
		// One execution is picked per group: the only one or, among several, the first that has a
		// historic activity on the back node for this business key, falling back to the first;
		// groups with none are skipped.
		for (ExecutionGroup group : pkExistedExes) {
			List<ExecutionEntity> executeExecutions = group.getExecuteExecutions();
			ExecutionEntity destExe = null;
			if (executeExecutions.size() == 1){
				destExe = executeExecutions.get(0);
			} else {
				if(executeExecutions.size()> 1) {
					// 多个执行实例时，优先取在回退节点上有历史记录的实例
					destExe = executeExecutions.get(0);
					List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager()
							.findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(procInstId, backNode.getId(), group.getBusiensskey());
					for(ExecutionEntity e: executeExecutions) {
						boolean flag = false;
						for(HistoricActivityInstanceEntity inst : actInsts) {
							if(inst.getExecutionId().equals(e.getId())) {
								flag = true;
								destExe = e;
								break;
							}
						}
						if(flag)break;
					}
				}else {
					logger.info("没有执行实例");
					continue;
				}
			}
			
			// The picked execution is reactivated and moved onto the back node so that the job
			// resumes there.
			destExe.setActive(true);
			destExe.setActivityId(backNode.getId());
			// 当前活动实例切换到回退节点的进入连线
			Long currentActinstId = destExe.getCurrentActInstId();
			if (WfUtils.isNotEmpty(currentActinstId)) {
				List<SequenceFlow> inFlows = backNode.getIncomingFlows();
				if (!inFlows.isEmpty()) {
					List<HistoricActivityInstanceEntity> instans = commandContext
							.getHistoricActivityInstanceEntityManager()
							.findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(procInstId, inFlows.get(0).getId(),
									group.getBusiensskey());
					if (!instans.isEmpty()) {
						destExe.setCurrentActInstId(instans.get(0).getId());
					}
				}
			}
			
			//清除未关闭掉的conversion监听节点
			Set<String> names = destExe.getVariableNamesLocal();
			for(String vname : names) {
				if(vname.contains("conversionTask")) {
					Object val = destExe.getVariableLocal(vname);
					if(!"true".equals(String.valueOf(val))) {
						destExe.removeVariableLocal(vname);
					}
				}
			}
			
			commandContext.getExecutionEntityManager().update(destExe);

			JobEntity job;
			// A conversion job enters the back node through the first incoming flow that has
			// history for this bill, defaulting to the first incoming flow.
			if (!"async-continuation".equals(jobType)) {
				List<SequenceFlow> inFlows = backNode.getIncomingFlows();
				SequenceFlow incomingFlow = inFlows.get(0);
				for(SequenceFlow flow: inFlows) {
					List<HistoricActivityInstanceEntity> instans = commandContext
							.getHistoricActivityInstanceEntityManager()
							.findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(procInstId, flow.getId(),
									group.getBusiensskey());
					if(!instans.isEmpty()) {
						incomingFlow = flow;
						break;
					}
				}
				job = commandContext.getJobManager().createAsyncExecutionConversionJob(destExe, incomingFlow);
			} else {
				// A continuation job uses the back node's exclusive flag.
				job = commandContext.getJobManager().createAsyncContinuationJob(destExe, backNode.isExclusive());
			}

			// The job is moved straight to the dead-letter table so it does not run by itself; the
			// error code and message come from the triggering execution's local variables, and the
			// message is used as both message and stack text.
			DeadLetterJobEntity deadLetterJob = commandContext.getJobManager().moveJobToDeadLetterJob(job, null);
			String errorCode = (String) execution.getVariableLocal("compensationErrorCode");
			deadLetterJob.setErrorCode(errorCode);
			String exceptionMessage = (String) execution.getVariableLocal("compensationErrorMessage");
			deadLetterJob.setExceptionMessage(exceptionMessage);
			deadLetterJob.setExceptionStackMessage(exceptionMessage);
		}
	}

	/**
	 * 
	 * @Description 结束当前执行实例的任务、作业和事件订阅
	 *
	 * @param commandContext
	 * @param executeExe
	 * @param currentExeTypeStr
	 */
	private static void commonEndCurrentExecution(CommandContext commandContext, ExecutionEntity executeExe,
			String currentExeTypeStr) {
		// Ends the execution's task and to-do, records an end historic activity with the given
		// type, and removes its dead-letter jobs, jobs, timer jobs and event subscriptions.
		Long procInstId = executeExe.getProcessInstanceId();
		Long currentExeId = executeExe.getId();
		FlowElement currentNode = executeExe.getCurrentFlowElement();

		Long taskId = executeExe.getCurrentTaskId();
		// A missing task id is only logged; the history record and the job cleanup still run.
		if (WfUtils.isNotEmpty(taskId)) {
			logger.info(String.format("删除任务%s和代办", taskId));
			commandContext.getTaskHelper().deleteTask(taskId, "billExcepAbort", false);
			// 清除单据代办
			BizFlowUtil.deleteToDoMsg(commandContext, taskId);
		} else {
			logger.info(String.format("这种情况一定要记录!exec:[%s]", executeExe.getId()));
		}
		// 生成历史记录
		HistoricActivityInstanceEntity currentActInst = BizFlowUtil.makeEndActInst(commandContext,
				executeExe, currentExeTypeStr);

		// 清除异常作业、作业、定时器作业和事件订阅
		commandContext.getDeadLetterJobEntityManager()
				.deleteByFilters(new QFilter[] { new QFilter("executionId", "=", currentExeId) });
		logger.info("删除job，timerjob，事件订阅，异常信息表");

		// Jobs and timer jobs are matched by the execution id and activity id of the history
		// record just created.
		QFilter exeQf = new QFilter("executionId", "=", currentActInst.getExecutionId());
		QFilter actQf = new QFilter("elementId", "=", currentActInst.getActivityId());
		commandContext.getJobEntityManager().deleteByFilters(new QFilter[] { exeQf, actQf });
		commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[] { exeQf, actQf });
		commandContext.getEventSubscriptionEntityManager()
				.deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", procInstId)
						.and("executionId", "=", currentExeId)
						.and("activityId", "=", currentNode.getId()) });
	}

	/**
	 * 获取流程下所有单据的分支执行实例
	 * 
	 * @param procInstId 主流程实例id
	 * @param commandContext
	 * @return key业务数据key，value执行单据实例
	 */
	public static Map<String, ExecutionGroup> getAllExecutionInfos(Long procInstId, CommandContext commandContext) {
		// Groups every child execution of the process instance by business key. Tests run in
		// order: bill execution, boundary or for-compensation execution, multi-instance root, the
		// bill execution itself, then a child of the bill execution, and each execution lands in
		// the first slot that matches.
		Map<String, ExecutionGroup> executionInfos = new HashMap<>();
		List<ExecutionEntity> allExecutions = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(procInstId);

		ExecutionEntity proInstance = commandContext.getExecutionEntityManager().findById(procInstId);
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
		// 按单据分组构建execution分支关系
		for (ExecutionEntity e : allExecutions) {
			
			// The process instance execution has its own id as process instance id and belongs to
			// no bill group.
			if(e.getId().equals(e.getProcessInstanceId())) {// 跳过流程实例本身
				continue;
			}
			String pk = e.getBusinessKey();
			ExecutionGroup eg = new ExecutionGroup();
			// putIfAbsent makes the first execution of a key create the group and attach the
			// process instance; later executions of the same key reuse that group.
			ExecutionGroup cachedEg = executionInfos.putIfAbsent(pk, eg);
			if (cachedEg == null) {
				eg.setProcInstance(proInstance);
			} else { // 替换
				eg = cachedEg;
			}
			//单据实体
			if(e.isBillExecution()){
				eg.setBillExecution(e);
				eg.setEntityNumber(e.getEntityNumber());
				continue;
			}

			// Activity ids are resolved against the instance's process to tell boundary and
			// compensation executions from ordinary ones.
			FlowElement ele = process.getFlowElement(e.getActivityId());
			// 边界补偿
			if (ele instanceof BoundaryEvent) {
				eg.setBoundaryExecution(e);
				continue;
			}
			//补偿也存在边界上
			if(ele instanceof Activity && ((Activity)ele).isForCompensation()) {
				eg.setBoundaryExecution(e);
				continue;
			}

			if (e.isMultiInstanceRoot()) {
				eg.setExecuteExecution(e);
				continue;
			}

			if(eg.getBillExecution() != null && e.getId().equals(eg.getBillExecution().getId())) {
				eg.setExecuteExecution(e);
				continue;
			}
			
			// An execution whose parent is the bill execution is the one running the node for that
			// bill.
			if(e.getParent().isBillExecution()) {
				//子流程父执行
				eg.setExecuteExecution(e);
				continue;
			}
			
			// Any execution not matched above is stored as the group's multi-instance child
			// execution, which endCompensation uses to find call activity subprocesses.
			eg.setMultiChildExecution(e);
		}
		return executionInfos;
	}
}
