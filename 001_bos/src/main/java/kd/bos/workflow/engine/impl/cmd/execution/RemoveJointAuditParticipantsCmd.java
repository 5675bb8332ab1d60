/*
 * Removes the given users from the member list of a joint-audit (YunzhijiaTask) node that is
 * currently active for a business key. execute checks the arguments, loads the node's current
 * tasks and confirms that both the task category and the model element are YunzhijiaTask. It then
 * unwraps the element's behavior and sends the work to the parallel or the sequential handler.
 * Each handler edits the task-local "teamMembers", "teamMemberNames" and "teamMemberNamesFormat"
 * variables and then asks the multi-instance behavior to remove the matching instances.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 移除会审节点的参与人
 * 
 */
public class RemoveJointAuditParticipantsCmd implements Command<Void> {

	/**
	 * Business key of the process instance whose current task is being changed.
	 */
	private String businesskey;

	/**
	 * Model id of the joint-audit node. It is used both to find the active tasks and to look up
	 * the flow element.
	 */
	private String nodeId;

	/**
	 * User ids to remove. Both handlers test each stored member against this list with contains.
	 */
	private List<Long> participants;

	public RemoveJointAuditParticipantsCmd(String businesskey, String nodeId, List<Long> participants) {
		this.businesskey = businesskey;
		this.nodeId = nodeId;
		this.participants = participants;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// All three arguments are required. An empty participants list is rejected instead of
		// being treated as a no-op.
		if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(nodeId) || (participants == null || participants.isEmpty())) {
			throw new IllegalArgumentException("invalid parameters.");
		}

		// No tasks for the key and node means the node is not active now, which produces the "must
		// be current node" error.
		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndNodeId(businesskey,
				nodeId);
		if (tasks == null || tasks.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("节点必须是当前节点!", "RemoveJointAuditParticipantsCmd_0",
					"bos-wf-engine", new Object[0]));
		}

		// Only the first task is used. Its local team variables and its execution stand for the
		// whole node.
		TaskEntity task = tasks.get(0);
		if (BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory()) == false) {
			throw new KDBizException(ResManager.loadKDString("节点必须是会审节点!", "RemoveJointAuditParticipantsCmd_1",
					"bos-wf-engine", new Object[0]));
		}

		FlowElement elem = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
				task.getProcessInstanceId(), nodeId);

		// The element must also be a YunzhijiaTask in the model. If its behavior (a join's own, inside
		// the gateway behavior) is neither the parallel nor the sequential multi-instance type, the
		// command returns without changing anything.
		if (elem instanceof YunzhijiaTask) {
			YunzhijiaTask element = (YunzhijiaTask) elem;
			Object behavior = element.getBehavior();
			// A behavior wrapped for a gateway is unwrapped so the multi-instance type checks
			// below see the real behavior.
			if (behavior instanceof WarpGatewayActivityBehavior) {
				behavior = ((WarpGatewayActivityBehavior) behavior).getActivityBehavior();
			}
			if (behavior instanceof ParallelMultiInstanceBehavior) {
				this.removeJointAuditParticipantsForParallel(commandContext, task, behavior);
			} else if (behavior instanceof SequentialMultiInstanceBehavior) {
				this.removeJointAuditParticipantsForSequential(commandContext, task, behavior);
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("节点不存在或者不是会审节点！", "RemoveJointAuditParticipantsCmd_2",
					"bos-wf-engine", new Object[0]));
		}

		return null;
	}

	/**
	 * Sequential members run one at a time in list order. Members at or before the current loop
	 * position are kept and only later members can be removed. Example: members 1,2,3,4 with
	 * loopCounter 1 keep 1 and 2, so participants [2,4] remove only 4.
	 */
	private void removeJointAuditParticipantsForSequential(CommandContext commandContext, TaskEntity task,
			Object behavior) {
		// With no execution there is no loop state to read, so nothing is changed.
		if (task.getExecution() == null) {
			return;
		}

		String ids = (String) task.getVariableLocal("teamMembers");
		List<Long> userIds = new ArrayList<Long>(participants.size());
		userIds.addAll(WfUtils.stringToCollection(ids, ","));

		// A missing loopCounter is treated as 0, so the first member is always kept.
		int loopCounter = 0;
		if (task.getExecution().getVariable("loopCounter") != null) {
			loopCounter = ((Integer) task.getExecution().getVariable("loopCounter")).intValue();
		}

		// i counts only the skipped positions. Once it passes loopCounter, every later member is
		// checked against participants.
		int i = 0;
		Iterator<Long> userIdsIter = userIds.iterator();
		List<Long> removeUserIds = new ArrayList<Long>(userIds.size());
		while (userIdsIter.hasNext()) {
			Long userId = userIdsIter.next();

			// 已执行到的成员不移除
			if (i <= loopCounter) {
				i++;
				continue;
			}

			if (participants.contains(userId)) {
				removeUserIds.add(userId);
				userIdsIter.remove();
			}
		}

		// Display names are rebuilt from the remaining ids, not from the removed ones.
		ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper()
				.getParticipantName(userIds);

		ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);

		// 保存移除后的会审成员到节点变量
		task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));

		if (WfUtils.isNotEmpty(participantName)) {
			task.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(participantName));
		}

		if (WfUtils.isNotEmpty(participantNameFormater)) {
			task.setVariableLocal("teamMemberNamesFormat",
					SerializationUtils.toJsonString(participantNameFormater));
		}

		((SequentialMultiInstanceBehavior) behavior).removeInstances(task, removeUserIds);
	}

	/**
	 * Parallel members all run at once, so any listed member can be removed. The variables and
	 * instances change only if at least one stored member matches.
	 */
	protected void removeJointAuditParticipantsForParallel(CommandContext commandContext, TaskEntity task,
			Object behavior) {
		if (task.getExecution() == null) {
			return;
		}

		String ids = (String) task.getVariableLocal("teamMembers");
		// Loading the ids into a HashSet collapses duplicates, and HashSet iteration order is
		// unspecified, so the saved string may list members in a different order.
		Set<Long> userIds = new HashSet<Long>(participants.size());
		userIds.addAll(WfUtils.stringToCollection(ids, ","));

		Boolean match = false;
		// 遍历查找符合移除条件的用户
		Iterator<Long> iter = userIds.iterator();
		while (iter.hasNext()) {
			if (participants.contains(iter.next())) {
				iter.remove();
				match = true;
			}
		}

		// 匹配上才移除
		if (match) {
			// 保存移除后的会审成员到节点变量
			task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));

			List<Long> teamMemberIds = new ArrayList<Long>(userIds);

			ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper()
					.getParticipantName(teamMemberIds);

			if (WfUtils.isNotEmpty(participantName)) {
				task.setVariableLocal("teamMemberNames",
						SerializationUtils.toJsonString(participantName));
			}

			ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);

			if (WfUtils.isNotEmpty(participantNameFormater)) {
				task.setVariableLocal("teamMemberNamesFormat",
						SerializationUtils.toJsonString(participantNameFormater));
			}

			((ParallelMultiInstanceBehavior) behavior).removeInstances(task, participants);
		}
	}
}
