/*
 * Moves a running process instance from one node to another as an administrative command. execute
 * picks a child execution on the source node, or any active one when no source is given. It
 * refuses the jump while that execution is flowing or retrying, while it sits at a join that has
 * produced no task, or when it lies outside a fork branch that already holds a reject. It then
 * clears the source node's timers and event subscriptions and hands the execution to
 * TaskService.skipTaskAndContinue with jump variables, around which it records an operation log,
 * writes wf_execution logs and fires AfterProcessJumpEvent. execute overwrites the srcNodeId field
 * when it is empty, so later steps in the same call see the resolved node.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class JumpToNodeCmd implements Command<Void> {

	private Long proinstanceId = null;// 流程实例ID

	private String srcNodeId = null;// 目前节点ID

	private String destNodeId = null;// 目标节点ID

	private boolean isSuspend = false;// 挂起状态下是否继续跳转

	private String reason = null;// 跳转理由

	public JumpToNodeCmd(Long proinstanceId, String srcNodeId, String destNodeId, boolean isSuspend, String reason) {
		this.srcNodeId = srcNodeId;
		this.destNodeId = destNodeId;
		this.proinstanceId = proinstanceId;
		this.isSuspend = isSuspend;
		this.reason = reason;
	}

	/**
	 * Leaves reason null, so no skipReason variable is set and the operation log opinion is built
	 * from null.
	 */
	public JumpToNodeCmd(Long proinstanceId, String srcNodeId, String destNodeId, boolean isSuspend) {
		this.srcNodeId = srcNodeId;
		this.destNodeId = destNodeId;
		this.proinstanceId = proinstanceId;
		this.isSuspend = isSuspend;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// 检验参数的合法性;
		if (WfUtils.isEmpty(proinstanceId) || WfUtils.isEmpty(destNodeId)) {
			throw new WFIllegalArgumentException(
					ResManager.loadKDString("流程实例或者目标节点为空，无法跳转。", "JumpToNodeCmd_1", "bos-wf-engine", new Object[0]));
		}
		// 根据源节点查询执行实例
		List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(proinstanceId);
		// The first active execution that has a parent is taken, but any matching multi-instance
		// root replaces it. Example: with srcNodeId "N1", an active child A on n1 followed by root
		// B on n1 yields B, because the activity id compare ignores case.
		ExecutionEntity destExecution = null;
		if (executionList != null) {
			for (ExecutionEntity executionEntity : executionList) {
				if (!executionEntity.isActive() && (executionEntity.getCurrentFlowElement() instanceof CallActivity)) {
					// 跳过非活动状态的CallActivity执行实例
					continue;
				}
				// A null srcNodeId accepts executions on every node; an empty string does not
				// enter this branch and is compared against activity ids below.
				if (srcNodeId == null) {
					if (null == destExecution && executionEntity.getParent() != null
							&& executionEntity.isActive()) {
						destExecution = executionEntity;
					}
					// 多实例节点,默认使用根节点
					if (executionEntity.isMultiInstanceRoot() && !executionEntity.equals(destExecution)) {
						destExecution = executionEntity;
					}
					continue;
				}
				if (srcNodeId.equalsIgnoreCase(executionEntity.getActivityId())) {
					if (null == destExecution && executionEntity.getParent() != null
							&& executionEntity.isActive()) {
						destExecution = executionEntity;
					}
					// 多实例节点,默认使用根节点
					if (executionEntity.isMultiInstanceRoot() && !executionEntity.equals(destExecution)) {
						destExecution = executionEntity;
					}
				}
			}
		}

		if (destExecution == null) {
			throw new WFEngineException(ResManager.loadKDString("无法找到可跳转的执行实例！", "JumpToNodeCmd_2", "bos-wf-engine", new Object[0]));
		}
		// Both guards look the execution up by its business key rather than by its id.
		if (RuntimeUtil.isRunning(commandContext, destExecution.getBusinessKey())) {
			// 执行实例正在流转，无法跳转
			throw new WFEngineException(
					ResManager.loadKDString("当前执行实例正在流转，请稍后再跳转！", "JumpToNodeCmd_8", "bos-wf-engine", new Object[0]));
		}
		
		// 失败重试中的流程，正在重试过程中，无法进行 跳转
		if (RuntimeUtil.isRetring(commandContext, destExecution.getBusinessKey())) {
			throw new WFEngineException(
					ResManager.loadKDString("当前执行实例正在等待重试失败的消息，请稍后再跳转！", "JumpToNodeCmd_7",
							"bos-wf-engine", new Object[0]));
		}
		// The resolved source node feeds the join check, the fork checks, the timer cleanup and
		// the event payload.
		if (WfUtils.isEmpty(srcNodeId)) {
			srcNodeId = destExecution.getActivityId();
		}
		destExecution.getCurrentFlowElement();
		Process process = ProcessDefinitionUtil.getProcess(destExecution.getProcessDefinitionId(), destExecution.getProcessInstanceId());
		FlowNode flowNode = (FlowNode) process.getFlowElement(srcNodeId);
		// Refuses a jump from a join node whose in-set is enterwhenallarrive while the execution
		// has no current task; a null getJoin counts as not a join.
		if ((flowNode != null) && (flowNode.getJoin() != null && flowNode.getJoin())
				&& ("enterwhenallarrive".equals(flowNode.getInSet()))
				&& WfUtils.isEmpty(destExecution.getCurrentTaskId())) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("没有生成任务的汇聚节点无法跳转", "JumpToNodeCmd_3", "bos-wf-engine", new Object[0]));
		}

		TaskService taskService = commandContext.getProcessEngineConfiguration().getTaskService();

		// 分支中已有驳回时，只能跳转到同一分支结构内的节点
		boolean hasRejectKey = taskService.judgeForkTaskCanReject(destExecution.getProcessInstanceId(), srcNodeId);

		if (hasRejectKey) {
			Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
			// Once a branch holds a reject, both nodes must have fork-join models and share the
			// same fork structure; a missing model for either node fails the jump.
			if (models.get(srcNodeId) == null || !WfUtils.isNotEmpty(destNodeId)
					|| models.get(destNodeId) == null
					|| !models.get(srcNodeId).getForkStructure().equals(models.get(destNodeId).getForkStructure())) {
				throw new WFIllegalArgumentException(ResManager.loadKDString(
						"当前分支节点无法跳到主干节点，已有其他分支已经驳回，其他节点回到分支后才能跳转到主干！", "JumpToNodeCmd_9",
						"bos-wf-engine", new Object[0]));
			}
		}

		// 标记其他分支结束
		ForkNodeRejectListener.markOtherBranchsEnd(commandContext, destExecution, proinstanceId, srcNodeId, destNodeId,
				"", "jump");

		// 上一处理节点为start时，改为jump
		String lastUserNode = (String) destExecution.getVariableLocal("lastUserDealNode");
		if (WfUtils.isNotEmpty(lastUserNode) && "start".equals(lastUserNode)) {
			destExecution.setVariableLocal("lastUserDealNode", "jump");
		}

		// 流程实例处于挂起状态且未确认时，要求确认跳转
		if (!isSuspend && !destExecution.getProcessInstance().getSuspensionState()
				.equals(ManagementConstants.ACTIVE.getStateCode())) {
			// The processSuspend code asks the caller to confirm; calling again with isSuspend
			// true passes this check.
			throw new KDBizException(WFErrorCode.processSuspend(), new Object[] { ResManager
					.loadKDString("确认跳转吗？", "JumpToNodeCmd_6", "bos-wf-engine", new Object[0]) });
		}

		// 删除源节点的定时任务和事件订阅；挂起时确认的跳转只激活流程，由源节点自身的定时或事件带到目标节点，保留它们
		if (!isSuspend) {
			// Both deletes are limited to this execution and the source node id, so timers and
			// subscriptions of other nodes stay.
			QFilter exeQf = new QFilter("executionId", "=", destExecution.getId());
			commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[]{exeQf, new QFilter("elementId", "=", srcNodeId)});
			commandContext.getEventSubscriptionEntityManager().deleteByFilters(new QFilter[]{exeQf, new QFilter("activityId", "=", srcNodeId)});
		}

		Map<String, Object> variables = new HashMap<String, Object>();
		if (WfUtils.isNotEmpty(reason)) {
			variables.put("skipReason", reason);
		}
		// dynType, nextNodeId and dynparticipantdynjump carry the target into skipTaskAndContinue.
		variables.put("dynType", "dynJump");
		variables.put("nextNodeId", destNodeId);
		variables.put("dynparticipantdynjump", destNodeId);

		// 加入操作日志
		saveOperationLog(commandContext, destExecution.getCurrentTaskId());

		// 传入当前节点的执行实例，将流程顺利地推到目标节点需要执行跳转逻辑
		taskService.skipTaskAndContinue(destExecution, Long.valueOf(RequestContext.get().getUserId()), variables,
				isSuspend);

		// Logs the process instance id in brackets followed by destNodeId; an identical entry is
		// written again after the event fires.
		WfUtils.addLog("wf_execution",
				ResManager.loadKDString("跳转", "JumpToNodeCmd_4", "bos-wf-engine", new Object[0]),
				String.format(
						ResManager.loadKDString("流程实例Id[%1$s]%2$s", "JumpToNodeCmd_5", "bos-wf-engine", new Object[0]),
						proinstanceId, destNodeId));

		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("destNodeId", destNodeId);
		jsonMap.put("srcNodeId", srcNodeId);

		// Listeners get srcNodeId and destNodeId in the payload, and the event runs directly
		// inside this command context.
		EventTriggerCmd eventCmd = new EventTriggerCmd("AfterProcessJumpEvent", destExecution, jsonMap);
		eventCmd.execute(commandContext);

		WfUtils.addLog("wf_execution",
				ResManager.loadKDString("跳转", "JumpToNodeCmd_4", "bos-wf-engine", new Object[0]),
				String.format(
						ResManager.loadKDString("流程实例Id[%1$s]%2$s", "JumpToNodeCmd_5", "bos-wf-engine", new Object[0]),
						proinstanceId, destNodeId));
		return null;
	}

	/**
	 * @Description: 保存跳转操作日志
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		// Timestamps the entry from the engine clock and makes the request user its owner; taskId
		// is null when the execution has no current task.
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);
		operationLog.setTaskId(taskId);
		operationLog.setProcInstId(proinstanceId);
		operationLog.setType("jump");
		// Long.parseLong throws NumberFormatException if the request user id is not numeric.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNOpinion(new LocaleString(reason));
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}
}
