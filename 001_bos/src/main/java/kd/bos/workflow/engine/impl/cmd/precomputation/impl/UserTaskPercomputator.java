/*
 * Precomputes how a user-task node would be handled when a process instance's path is simulated
 * ahead of time: it finds the node's task, works out participants, decides between skipping and
 * approval by hand, and records the outcome through the inherited result helpers. through keeps
 * per-node state in the execution's temp-variable map, keyed by node id, and also puts that map on
 * the task so that condition evaluation can read it. A live current node, or any node approved by
 * hand other than a submit node, calls stopCalculator; a submit node does so only while result is
 * empty. getNextNodes either defers to the inherited routing or, after a qualifying reject, routes
 * straight back to the rejecting node. In after-audit mode, audit nodes with a single key auditor
 * register process-variable names that later skip conditions must not reference.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * Each instance is bound to one process instance id, which is passed to the parent command.
 */
public class UserTaskPercomputator extends DefaultPrecomputatorCmd {

	public UserTaskPercomputator(Long procinstId) {
		super(procinstId);
	}

	@Override
	public void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
		Exception error = null;
		Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl) execution)
				.getTempVariableMap();
		// A node reached again reuses its stored temp variable; putIfAbsent leaves an existing
		// entry in place.
		NodeTempVariable nodeTempVariable = tempVariableMap.containsKey(flowNode.getId())
				? tempVariableMap.get(flowNode.getId())
				: new NodeTempVariable();
		tempVariableMap.putIfAbsent(flowNode.getId(), nodeTempVariable);
		nodeTempVariable.setCurrentFlowElement(flowNode);
		nodeTempVariable.setNodeId(flowNode.getId());
		UserTask userTask = (UserTask) flowNode;
		String flowNodeId = userTask.getId();
		List<Long> participants = new ArrayList<>();
		// 处理任务
		TaskEntity task = execution.getCurrentTask();
		// The execution's current task counts only when it belongs to this node; for example, a
		// current task on node A while node B is evaluated makes PercomputatorUtils supply B's own
		// task.
		if (task == null || !task.getTaskDefinitionKey().equals(flowNodeId)) {
			task = PercomputatorUtils.getNodeTask(flowNode, execution);
			logger.info(String.format("创建节点%s的任务", flowNodeId));
		}
		// Without a task, neither participants nor conditions can be evaluated, so the whole
		// precomputation is halted, not just this node.
		if (task == null) {
			logger.info("任务为空，停止流转！");
			stopContinue();
			return;
		}
		nodeTempVariable.setCurrentTask(task);
		execution.setTransientVariable("percomputation_currentnode", flowNode.getId());
		task.setTransientVariable("percomputation_ctx", tempVariableMap);
		execution.setCurrentTaskOnly(task);
		// 后审节点变量表达式记录
		recordAfterAuditNodeSet(flowNode, task, new ArrayList<>(task.getParticipants()), execution);
		// A task bound to an ExecutionEntityImpl is treated as the live node: its existing
		// participants serve as both participants and assignees, and it is recorded as handled
		// byHand.
		if (task.getExecution() instanceof ExecutionEntityImpl) {
			task.setExecution(execution);
			// A preset decision option wins over the node's first option; a node with neither (a
			// plain user node with no decision options) is passed with no decision number.
			DecisionOption approveDecision = decisionOption != null ? decisionOption : getApproveDecision(userTask);
			participants.addAll(task.getParticipants());
			logger.info(
					String.format("%s为当前节点，以人工处理离开，参与人=处理人=%s，执行类型%s，决策项%s", flowNodeId, WfUtils.listToString(participants, ","),
							"byHand", approveDecision == null ? null : approveDecision.getNumber()));
			setApprovalResult(userTask, participants, participants, approveDecision, "byHand",
					execution);
			stopCalculator(userTask);
		} else {
			try {
				boolean isSubmitNode = isSubmit(userTask);
				// The creator is used directly only once result already holds items; with an empty
				// result, a submit node goes through the calculator like any other node.
				if (isSubmitNode && !result.isEmpty()) {
					// 当前节点是提交节点
					participants.add(execution.getCreatorId());
					logger.info(String.format("第一个人工节点参与人设置为发起人%s", execution.getCreatorId()));
				} else {
					// 计算参与人
					ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration()
							.getParticipantCalculator();
					participants = participantCalculator.getUserIds(execution.getProcessInstanceId(), flowNodeId,
							execution.getBusinessKey(), execution, false);
					logger.info(String.format("计算出参与人为%s", WfUtils.listToString(participants, ",")));
					// A submit node with no calculated participants falls back to the creator; a
					// null creator leaves the list empty.
					if (participants.isEmpty() && isSubmitNode && execution.getCreatorId() != null) {
						participants.add(execution.getCreatorId());
						logger.info(String.format("提交节点计算不到参与人，参与人应该为单据创建人%s", execution.getCreatorId()));
					}
					if (participants.isEmpty()) {
						logger.info("节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")未找到参与人");
					}
				}
			} catch (Exception e) {
				// The failure is not rethrown: participants keep what they held (possibly empty),
				// the node is still judged for skip or approval, and the error is attached to its
				// record below.
				logger.error(WfUtils.getExceptionStacktrace(e));
				// 参与人计算失败,该节点标识异常
				error = e;
			}
			// The last argument tells the helper whether the node allows an empty participant
			// list.
			TaskBehaviorUtil.updateParticipantVariable(task, participants,
					userTask.getParticipant() != null && userTask.getParticipant().isAllowNoneParticipant());
			// 是否跳过节点判断
			if (isSkipTask(userTask, task, participants)) {
				logger.info("设置跳过结果");
				setSkipResult(flowNode, participants, execution);
			} else {
				// 人为审批节点
				logger.info("设置人为审批结果");
				DecisionOption approveDecision = getApproveDecision(userTask);
				doApprove(userTask, task, execution, participants, approveDecision);
			}
			// Only the first record item whose node id matches is marked; if none matches, the
			// error is only logged.
			if (error != null && !result.isEmpty()) {
				for (IPreComputorRecordItem item : result) {
					if (flowNode.getId().equals(item.getNodeId())) {
						item.setErrType("participantError");
						item.setErrMsg(WfUtils.getPromptWordLocaleString(String.format("参与人计算异常%s", error.getMessage()),
								"UserTaskPercomputator_0", "bos-wf-engine"));
						item.setExceptionMsg(error.getMessage());
						item.setIsNormal(false);
						break;
					}
				}
			}
		}
	}

	/**
	 * The node description keeps the caller's execution type, while the node result uses "skip"
	 * for a submit node and "current" in stopWhenFirstApprove mode when prepareNode holds the
	 * node; for example, a submit node passed byHand gets description "byHand" and result "skip".
	 */
	protected void setApprovalResult(FlowElement flowNode, List<Long> participants, List<Long> assigneeIds,
			DecisionOption adapterDecision, String executionType, ExecutionEntity execution) {
		String number = adapterDecision == null ? null : adapterDecision.getNumber();
		PercomputatorUtils.addNodeDesc(flowNode.getId(), number, "approve", assigneeIds,
				executionType, (PreComputatorExecutionEntityImpl) execution);
		executionType = isSubmit(flowNode).booleanValue() ? "skip" : executionType;
		String status = "stopWhenFirstApprove".equals(model)
				&& prepareNode.contains(flowNode.getId()) ? "current" : executionType;
		addNodeResult(flowNode, participants, number, status);
	}

	/**
	 * Routing only changes after a reject that is meant to come back to the rejecting node; every
	 * other case uses the inherited next-node logic.
	 */
	@Override
	public List<FlowNode> getNextNodes(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
		UserTask userTask = (UserTask) flowNode;
		boolean isRejectBackToNode = getRejectBackToNode(commandContext, execution);
		TaskEntity currentTask = execution.getCurrentTask();
		Long currentActInstId = execution.getCurrentActInstId();
		logger.info("execution " + execution.getId() + "/" + currentActInstId);
		// The second path applies to a node set to return to the rejected activity whose current
		// task is dismissed and which has a known activity instance id.
		if (!isRejectBackToNode && !(userTask.isBackRejectedActivity() && currentTask != null
				&& "dismissed".equals(currentTask.getHandleState()) && WfUtils.isNotEmpty(currentActInstId))) {
			return super.getNextNodes(commandContext, execution, flowNode);
		}
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		String rejectNodeId = "";
		if (isRejectBackToNode) {
			// The flag is cleared before the target is looked up so that the redirect is applied
			// only once.
			execution.setVariable("rejectBackToNode", null);
			rejectNodeId = taskHelper.getRejectIdForRejectBackToNode(commandContext, currentTask);
		} else {
			rejectNodeId = taskHelper.getRejectNodeId(execution.getProcessInstanceId(), currentActInstId);
		}
		List<FlowNode> nextNodes = new ArrayList<>(1);
		// A blank reject node id yields an empty list, so no further nodes are precomputed.
		if (StringUtils.isNotBlank(rejectNodeId)) {
			AuditTask rejectNode = (AuditTask) process.getFlowElement(rejectNodeId);
			Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
			Boolean join = rejectNode.getJoin();
			Boolean showRejectBackToNode = isEnableRejectBack(flowNode, userTask, rejectNodeId, rejectNode, models,
					isRejectBackToNode);
			// A join node, or a case that isEnableRejectBack does not allow, falls back to normal
			// routing.
			if (join || !showRejectBackToNode) {
				return super.getNextNodes(commandContext, execution, flowNode);
			}
			// When the reject node's fork-structure string contains the current node's structure
			// followed by "$", normal routing is also used.
			if (models.get(rejectNodeId).getForkStructure()
					.contains(models.get(userTask.getId()).getForkStructure() + "$")) {
				return super.getNextNodes(commandContext, execution, flowNode);
			}
			// The reject node is recorded as passed through, with no participants and an empty
			// decision, and becomes the only next node.
			addNodeResult(rejectNode, Collections.emptyList(), "", "through");
			nextNodes.add(rejectNode);
		}
		return nextNodes;
	}

	/**
	 * Returns true only when the variable equals the string "true" and the reject was actually
	 * carried out.
	 */
	private boolean getRejectBackToNode(CommandContext commandContext, ExecutionEntity execution) {
		Object rejectBackToNode = execution.getVariable("rejectBackToNode");
		boolean isRejectBackToNode = rejectBackToNode != null && "true".equals(rejectBackToNode);
		if (isRejectBackToNode) {
			TaskEntity currentTask = execution.getCurrentTask();
			// For a Yunzhijia task the handle state is read from its first child task; a missing
			// child, or one that is not dismissed, cancels the flag.
			if (currentTask != null && "YunzhijiaTask".equals(currentTask.getCategory())) {
				List<TaskEntity> taskEntities = commandContext.getTaskEntityManager()
						.findTasksByParentTaskId(currentTask.getId());
				if (taskEntities == null || taskEntities.isEmpty()
						|| (taskEntities != null && !taskEntities.isEmpty()
								&& !"dismissed".equals(taskEntities.get(0).getHandleState()))) {
					isRejectBackToNode = false;
				}
			} else if (currentTask != null && !"dismissed".equals(currentTask.getHandleState())) {
				isRejectBackToNode = false;
			}
		}
		return isRejectBackToNode;
	}

	/**
	 * Decides whether a reject should route straight back to the node that rejected, based on the
	 * current node's settings, the reject node's settings and their fork structures.
	 */
	private Boolean isEnableRejectBack(FlowNode flowNode, UserTask userTask, String rejectNodeId, AuditTask rejectNode,
			Map<String, NodeForkJoinModel> models, boolean isRejectBackToNode) {
		String currentNodeId = flowNode.getId();
		Boolean showRejectBackToNode;
		// For a plain "UserTask" returning to the rejected activity, a target that allows
		// reject-and-go-back gives true only on the reject-back-to-node path.
		if (userTask.getType().equals("UserTask") && userTask.isBackRejectedActivity()
				&& rejectNode.isAllowRejectAndGoBack()) {
			// 驳回目标节点允许回退
			if (isRejectBackToNode) {
				showRejectBackToNode = Boolean.TRUE;
			} else {
				showRejectBackToNode = Boolean.FALSE;
			}
		} else if (!(rejectNode instanceof YunzhijiaTask) && rejectNode.isAllowRejectAndGoBack()
				&& (currentNodeId != null && rejectNodeId != null && models.get(currentNodeId) != null
						&& models.get(rejectNodeId) != null && models.get(currentNodeId).getForkStructure()
								.equals(models.get(rejectNodeId).getForkStructure()))) {
			showRejectBackToNode = Boolean.TRUE;
		} else if (userTask.getType().equals("UserTask") && userTask.isBackRejectedActivity()
				&& !rejectNode.isAllowRejectAndGoBack()) {
			showRejectBackToNode = Boolean.TRUE;
		} else {
			showRejectBackToNode = Boolean.FALSE;
		}
		return showRejectBackToNode;
	}

	/**
	 * Records a byHand approval; calculation continues only for a submit node once result already
	 * has items.
	 */
	public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution, List<Long> participants,
			DecisionOption approveDecision) {
		setApprovalResult(userTask, participants, participants, approveDecision, "byHand", execution);
		// 如果不是提交节点，则停止递归计算
		if (!isSubmit(userTask) || result.isEmpty()) {
			stopCalculator(userTask);
		}
	}

	/**
	 * Returns true on the first rule that matches: no participants on a node set to skip in that
	 * case, the dynamic-flow reject rule, then the skip condition.
	 */
	protected boolean isSkipTask(UserTask userTask, TaskEntity task, List<Long> userIds) {
		if (userTask.getParticipant() != null && userTask.getParticipant().isSkipNodeWithoutPart()
				&& userIds.isEmpty()) {// 参与人为空跳过
			return true;
		}
		if (DynamicFlowUtil.skipRejectInnerAfterNode(task.getExecution(), userTask, false)) {
			return true;
		}
		if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
			// 检测后审模式跳过条件表达式是否引用后审节点的流程属性
			if ("afteraudit".equals(model)) {
				ConditionalRuleEntity condition = userTask.getSkipCondition();
				if (condition != null) {
					String expression = condition.getExpression();
					if (WfUtils.isNotEmpty(expression)) {
						for (String skipExpression : afterAuditNodeSet) {
							if (expression.contains(skipExpression)) {
								logger.info("条件表达式" + expression + "使用了后审节点的流程属性");
								ILocaleString lString = WfUtils.getPromptWordLocaleString(
										String.format("节点%1$s(%2$s)跳过条件应用了后审节点的流程属性：%3$s。", userTask.getName(),
												userTask.getNumber(), skipExpression),
										"UserTaskPercomputator_1", "bos-wf-engine");
								addErrNodeResult(userTask, "afteraudit", lString, "");
								stopContinue();
								break;
							}
						}
					}
				}
			}
			// The condition is evaluated even after an after-audit error has been recorded.
			return ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), task, "percomputator-isSkipTask");
		}
		return false;
	}

	/**
	 * 该节点是否为提交节点
	 *
	 * @param userTask
	 * @return boolean
	 */
	private Boolean isSubmit(FlowElement userTask) {
		boolean first = false;
		// Dynamic incoming flows are ignored, so only a designed flow from a StartEvent makes a
		// node a submit node; elements that are not user tasks give false.
		if (BpmnModelUtil.instanceofUserTask(userTask.getType()) && ((UserTask) userTask).getIncomingFlows() != null) {
			List<SequenceFlow> incomingFlows = ((UserTask) userTask).getIncomingFlows();
			for (SequenceFlow seq : incomingFlows) {
				if (seq != null && !seq.isDynamic() && seq.getSourceFlowElement() instanceof StartEvent) {
					first = true;
					break;
				}
			}
		}
		return first;
	}

	protected DecisionOption getApproveDecision(UserTask userTask) {
		List<DecisionOption> options = userTask.getDecisionOptions();
		// Returns null for a node with no decision options (it is passed with no decision number).
		if (options.isEmpty()) {
			return null;
		}
		// The first option in the node's list is the one assumed when the node is approved by
		// hand.
		return options.get(0);
	}

	/**
	 * 后审模式，记录配置了后审的人工节点
	 *
	 * @param auditTask
	 * @param task
	 * @param participants
	 * @param execution
	 */
	private void recordAfterAuditNodeSet(FlowNode auditTask, TaskEntity task, List<Long> participants,
			ExecutionEntity execution) {
		// Names are recorded only in after-audit mode, and only for audit nodes that are not
		// Yunzhijia tasks.
		if (!"afteraudit".equals(model)) {
			return;
		}
		if (auditTask instanceof AuditTask && !(auditTask instanceof YunzhijiaTask)) {
			// Duplicates collapse in the set, so participants [5, 5] count as one person; a
			// key-auditor set holding 0 accepts any single participant.
			if (participants != null && new HashSet<>(participants).size() == 1) {
				// 只有一个参与人
				if (keyAuditorSet.contains(0L) || keyAuditorSet.contains(participants.get(0))) {
					// 参与人在关键审批人集合中
					String pre = String.format("proc.%s_%s", process.getNumber(), auditTask.getNumber());
					afterAuditNodeSet.add(pre + "AuditNumber");
					afterAuditNodeSet.add(pre + "Comment");
					afterAuditNodeSet.add(pre + "ExecutionType");
					afterAuditNodeSet.add(pre + "Assignee");
				}
			}
		}
	}
}
