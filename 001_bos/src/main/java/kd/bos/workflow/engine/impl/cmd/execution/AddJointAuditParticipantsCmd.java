/*
 * Adds participants to a running joint-audit multi-instance task, found by business key and node
 * id, and skips people already on the team. execute validates the inputs and checks that the node
 * is a joint-audit task. It then unwraps the node's behavior and dispatches to a sequential or a
 * parallel branch. Each branch merges the new users into the task's local teamMembers variable and
 * refreshes the stored display names. It then asks the multi-instance behavior to add instances
 * for the new users. Both branches remove entries through an iterator on the participants list
 * given to the constructor, so that list must be mutable and is changed for the caller.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 添加会审参与人 自动合并已知人员，再加签
 */
public class AddJointAuditParticipantsCmd implements Command<Void> {

	private String businesskey;
	private String nodeId;
	private List<Long> participants;
	/**
	 * Optional extra settings: appointUserId is read by the sequential branch, and the presence of
	 * "Revovery" is checked by the parallel branch.
	 */
	private Map<String, String> variables;

	public AddJointAuditParticipantsCmd(String businesskey, String nodeId, List<Long> participants, Map<String, String> variables) {
		this.businesskey = businesskey;
		this.nodeId = nodeId;
		this.participants = participants;
		this.variables = variables;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(nodeId) || participants == null || participants.isEmpty()) {
			throw new KDException("invalid parameters.");
		}

		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndNodeId(businesskey, nodeId);

		if (tasks == null || tasks.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("节点必须是当前节点!", "AddJointAuditParticipantsCmd_0", "bos-wf-engine", new Object[0]));
		}

		// Only the first matching task is used for the category check, the team variables, the
		// execution and the behavior lookup.
		TaskEntity task = tasks.get(0);

		if (!BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory())) {
			throw new KDBizException(
					ResManager.loadKDString("节点必须是会审节点!", "AddJointAuditParticipantsCmd_1", "bos-wf-engine", new Object[0]));
		}

		// The category check alone is not enough; the model element must also be a YunzhijiaTask,
		// so that its behavior can be read.
		FlowElement elem = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), nodeId);

		if (!(elem instanceof YunzhijiaTask)) {
			throw new KDBizException(
					ResManager.loadKDString("节点不支持或者不是人工处理类节点！", "AddJointAuditParticipantsCmd_3", "bos-wf-engine", new Object[0]));
		}

		Object behavior = ((YunzhijiaTask) elem).getBehavior();
		if (behavior instanceof WarpGatewayActivityBehavior) {
			// A gateway wrapper is unwrapped so the multi-instance behavior underneath is what
			// gets tested.
			behavior = ((WarpGatewayActivityBehavior) behavior).getActivityBehavior();
		}

		// Any behavior (a join's own, inside the gateway behavior) other than parallel or sequential
		// multi-instance leaves the task unchanged without an error.
		if (behavior instanceof ParallelMultiInstanceBehavior) {
			addJointAuditParticipantsForParallel(commandContext, task, behavior);
		} else if (behavior instanceof SequentialMultiInstanceBehavior) {
			addJointAuditParticipantsForSequential(commandContext, task, behavior);
		}

		return null;
	}

	/**
	 * 添加会审参与人 （顺序）
	 */
	private void addJointAuditParticipantsForSequential(CommandContext commandContext, TaskEntity task, Object behavior) {
		// A task without an execution is left unchanged, with no error.
		if (task.getExecution() == null) {
			return;
		}

		// The order of ids in teamMembers is compared with loopCounter below to tell which members
		// have already been passed.
		String ids = (String) task.getVariableLocal("teamMembers");
		List<Long> userIds = new ArrayList<>(participants.size());
		userIds.addAll(WfUtils.stringToCollection(ids, ","));
		String appointUserId = variables != null ? variables.get("appointUserId") : null;
		// A non-empty appointUserId must parse as a long, or NumberFormatException is thrown.
		long targeAppointUserId = WfUtils.isEmpty(appointUserId) ? 0L : Long.parseLong(appointUserId);
		int loopCounter = 0;
		if (task.getExecution().getVariable("loopCounter") != null)
			loopCounter = (int) task.getExecution().getVariable("loopCounter");

		if (WfUtils.isNotEmpty(appointUserId)) {
			if (!userIds.contains(targeAppointUserId)) {
				throw new KDBizException(
						ResManager.loadKDString("指定的人员不是会审节点参与人，请确认", "AddJointAuditParticipantsCmd_4", "bos-wf-engine", new Object[0]));
			}

			int userIndex = userIds.indexOf(targeAppointUserId);
			// Example: with members [A,B,C] and loopCounter 2, A at index 0 and B at index 1 are
			// rejected as the anchor, while C is allowed.
			if (userIndex < loopCounter) {
				throw new KDBizException(ResManager.loadKDString("已经完成审批的人员不能作为参照人员，请重新设置",
						"AddJointAuditParticipantsCmd_5", "bos-wf-engine", new Object[0]));
			}
		}

		/** 过滤已存在的人员 **/
		Iterator<Long> iter = participants.iterator();
		for (; iter.hasNext();) {
			Long next = iter.next();
			if (userIds.contains(next)) {
				iter.remove();
			}
		}
		/** 过滤不能使用的人员 **/
		if (participants != null && !participants.isEmpty())
			participants = WfUtils.filterEnableUsers(participants);
		// If nothing is left after dropping existing and disabled users, no variable or instance
		// is changed.
		if (participants == null || participants.isEmpty()) {
			return;
		}

		// 指定人员，则加签至指定人员的后面
		List<Long> transitionUserIds = null;
		// Example: members [A,B,C], appointed B and new [X,Y] give [A,B,X,Y,C]; without an
		// appointed user the result is [A,B,C,X,Y].
		if (WfUtils.isNotEmpty(appointUserId)) {
			transitionUserIds = new ArrayList<>(userIds.size() + participants.size());
			for (Long userId : userIds) {
				if (userId.equals(targeAppointUserId)) {
					transitionUserIds.add(userId);
					transitionUserIds.addAll(participants);
				} else {
					transitionUserIds.add(userId);
				}
			}
			userIds.clear();
			userIds.addAll(transitionUserIds);
		} else {
			userIds.addAll(participants);
		}

		/** 活动任务执行用户名称 ***/
		ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper().getParticipantName(userIds);
		/** 格式化显示 **/
		ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);

		// The names are built from the merged list, so they follow the new order.
		task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));
		if (WfUtils.isNotEmpty(participantName))
			task.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(participantName));
		if (WfUtils.isNotEmpty(participantNameFormater))
			task.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));

		((SequentialMultiInstanceBehavior) behavior).addInstances(task.getExecution(), participants);
	}

	/**
	 * 添加会审参与人 (并行)
	 */
	private void addJointAuditParticipantsForParallel(CommandContext commandContext, TaskEntity task, Object behavior) {
		if (task.getExecution() == null) {
			return;
		}

		String ids = (String) task.getVariableLocal("teamMembers");
		// A set is used here, so the id string written back follows the set's iteration order, not
		// the previous order.
		Set<Long> userIds = new HashSet<>(participants.size());
		userIds.addAll(WfUtils.stringToCollection(ids, ","));

		List<HistoricTaskInstanceEntity> approvedExcecution = new ArrayList<>(userIds.size());
		// Recovery is switched on by the mere presence of the "Revovery" key, whatever its value.
		boolean recovery = variables != null && variables.get("Revovery") != null;
		// 恢复操作只需要考虑加签的时候，之前已经处理过的人员，不需要再发起待办
		if (recovery) {
			List<HistoricTaskInstanceEntity> approvedTasks = commandContext.getHistoricTaskInstanceEntityManager()
					.findApprovedTaskByParentTaskId(task.getProcessInstanceId(), task.getId());
			if (approvedTasks != null && !approvedTasks.isEmpty()) {
				for (HistoricTaskInstanceEntity entity : approvedTasks) {
					// Participants who already approved a child of this task are moved aside, so
					// no new instance is made for them; their history records are restored after
					// the additions instead.
					if (participants.contains(entity.getAssigneeId())) {
						approvedExcecution.add(entity);
						participants.remove(entity.getAssigneeId());
					}
				}
			}
		}

		/** 过滤已存在的人员 **/
		Iterator<Long> iter = participants.iterator();
		for (; iter.hasNext();) {
			Long next = iter.next();
			if (userIds.contains(next)) {
				iter.remove();
			}
		}
		// Unlike the sequential branch, returning nothing here does not end the method, so
		// recovery still runs when no new user remains.
		if (!participants.isEmpty()) {
			/*** 过滤不能使用的人员 ***/
			participants = WfUtils.filterEnableUsers(participants);
			if (!participants.isEmpty()) {
				userIds.addAll(participants);

				task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));

				// The name lookup is given a list copy of the merged set.
				List<Long> teamMemberIds = new ArrayList<>(userIds);
				/** 活动任务执行用户名称 ***/
				ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper().getParticipantName(teamMemberIds);
				if (WfUtils.isNotEmpty(participantName))
					task.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(participantName));
				/** 格式化显示 **/
				ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);
				if (WfUtils.isNotEmpty(participantNameFormater)) {
					task.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));
				}
				((ParallelMultiInstanceBehavior) behavior).addInstances(task.getExecution(), participants);
			}
		}
		/** 处理已经审批过的会审任务节点 **/
		if (recovery && !approvedExcecution.isEmpty()) {
			((ParallelMultiInstanceBehavior) behavior).recoverInstances(approvedExcecution, variables);
		}
	}

}
