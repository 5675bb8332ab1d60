/*
 * Withdraws coordination requests that the current user started on a task, removing either the
 * listed coordinators or every coordinator when the list is empty. execute first checks that the
 * user holds a participant link on the task and that every listed id has a live "coordinate" link.
 * It then removes the runtime links, historic links, rule-task relations and to-dos for those
 * users. Last, it writes an operation log and, when the task still exists, runs after-task
 * listeners, dispatches an engine event and triggers a withdraw event.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 撤回协办
 */
public class TaskCoordinateRequestWithdrawCmd implements Command<String>,Serializable{

	private static final long serialVersionUID = 1L;

	private Long taskId;
	
	/**
	 * Captured from the request context when the command object is built, not when execute runs;
	 * it is the user checked as initiator and recorded as owner in the log and event.
	 */
	private Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
	
	private List<Long> coordinaterIds;
	

	public  TaskCoordinateRequestWithdrawCmd(Long taskId,List<Long> coordinaterIds) {
        this.taskId = taskId;
        // A null or empty list becomes an empty list, which later means withdraw every coordinator
        // on the task rather than none.
        this.coordinaterIds = CollectionUtils.isEmpty(coordinaterIds) ? new ArrayList<>() : coordinaterIds;
	}

	@Override
	public String execute(CommandContext commandContext) {
		// Only the current user's "participant" link on this task authorises the withdrawal; with
		// no link, or a null first element, a localized refusal message is returned and nothing
		// changes.
		List<IdentityLinkEntity> participantLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinkByTaskUserAndType(taskId,
				currentUserId, "participant");
		if (CollectionUtil.isEmpty(participantLinks) || (participantLinks.get(0) == null)) {
			return String.format(ResManager.loadKDString("您不是%s发起人，不能撤回", "TaskCoordinateInviterWithdrawCmd_1", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCoordinateName());
		}

		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		// Collects the user id of every "coordinate" link on the task; requested ids must come
		// from this pool, and it becomes the target set when the list is empty.
		List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
		Set<Long> ids = new HashSet<>();
		if (CollectionUtil.isNotEmpty(identityLinkEntitys)) {
			for(IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
				if ("coordinate".equals(identityLinkEntity.getType())) {
					ids.add(identityLinkEntity.getUserId());
				}
			}
		}
		// For example, with coordinate links for users 5 and 7, a request for [7] passes and [9]
		// returns the refusal text; an empty request passes containsAll trivially, so only an
		// empty pool stops it.
		if(ids.isEmpty() || !ids.containsAll(coordinaterIds)) {
			return String.format(ResManager.loadKDString("所选人员中有非%1$s人员或%2$s人已经处理%3$s任务，不能撤回", "TaskCoordinateInviterWithdrawCmd_3", "bos-wf-engine", new Object[0]),
					WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName());
		}

		// From here each store is cleared for the same users: every id in ids when the list is
		// empty, otherwise exactly the requested ids.
		Boolean coorIsEmpty=CollectionUtil.isEmpty(this.coordinaterIds);
		for(IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
			if ("coordinate".equals(identityLinkEntity.getType())) {
				if(coorIsEmpty || (!coorIsEmpty && coordinaterIds.contains(identityLinkEntity.getUserId()))) {
					identityLinkEntityManager.delete(identityLinkEntity);
				}
			}
		}
		
		HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager=commandContext.getHistoricIdentityLinkEntityManager();

		// The historic filter mirrors the runtime deletion: task plus coordinate type, narrowed by
		// userId in the list only when specific users were chosen.
		QFilter q1 = new QFilter("taskId", "=", taskId);
		QFilter q2 = new QFilter("type", "=", "coordinate");
		QFilter q3 = new QFilter("userId", "in", coordinaterIds);
		if(coorIsEmpty) {
			historicIdentityLinkEntityManager.deleteByFilters(new QFilter[]{q1, q2});
		}else {
			historicIdentityLinkEntityManager.deleteByFilters(new QFilter[]{q1, q2, q3});
		}
		RuleTaskRelationEntityManager ruleTaskRelationEntityManager = commandContext.getRuleTaskRelationEntityManager();
		if (coorIsEmpty) {
			// Rule-task relations take the user id as a string, so each id is converted before
			// deletion.
			for(Long userId : ids) {
				ruleTaskRelationEntityManager.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate",
						String.valueOf(userId));
			}
		}else {
			for(Long userId : coordinaterIds) {
				ruleTaskRelationEntityManager.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate",
						String.valueOf(userId));
			}
		}
		if(coorIsEmpty) {
			commandContext.getMessageService().deleteToDo(taskId, ids.stream().collect(Collectors.toList()));
		}else {
			commandContext.getMessageService().deleteToDo(taskId, coordinaterIds);
		}
		if (WfUtils.isNotEmpty(taskId)) {
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

			// The log is written before the null check on the task, so it is recorded even when
			// the task lookup finds nothing.
			saveOperationLog(commandContext, taskId);
			if (task != null) {
				Map<String, Object> param = new HashMap<>();
				// Listeners registered for afterCoordCancel receive the withdrawn users under
				// targetUserId.
				param.put("targetUserId", coorIsEmpty ? ids.stream().collect(Collectors.toList()) : coordinaterIds);
				commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeAfterTaskListeners(task,
						"afterCoordCancel", param);
				dispatchTaskCoordinateListener(task);
				
				Map<String, Object> eventMap = new HashMap<>();
				eventMap.put("busKey", task.getBusinessKey());
				eventMap.put("billNo", task.getBillNo());
				eventMap.put("entityNum", task.getEntityNumber());
				eventMap.put("ownerId",currentUserId);
				// coordinateUserIds carries every coordinate user found before the deletions, not
				// only the requested subset.
				eventMap.put("coordinateUserIds",ids);
				eventMap.put("taskId",taskId);
				new EventTriggerCmd(TaskEventTypeEnum.TASK_COORDINATE_REQ_WITHDRAW_EVENT.getCode(),
						SerializationUtils.toJsonString(eventMap)).execute(commandContext);
			}
		}
		return ResManager.loadKDString("撤回成功。", "TaskCoordinateInviterWithdrawCmd_4", "bos-wf-engine", new Object[0]);
	}
	
	/**
	 * Fires a TASK_COORDINATE engine event only when the dispatcher is enabled; userIds is the
	 * list as given, which is empty when all coordinators were withdrawn.
	 */
	private void dispatchTaskCoordinateListener(TaskEntity task) {
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			Map<String, Object> params = new HashMap<>();
			params.put("taskId", taskId);
			params.put("billType", task.getBillType());
			params.put("userIds", coordinaterIds);
			params.put("type", "taskCoordinateRequestWithdraw");
			eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_COORDINATE, params));
		}
	}

	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType("coordinateCancel");
		operationLog.setOwnerId(currentUserId);
		operationLog.setOwner(WfUtils.findUserName(currentUserId));
		// Assignee fields are filled only for an explicit list; ids are joined with a leading
		// comma that substring(1) drops, so [5, 7] becomes "5,7".
		if (!CollectionUtil.isEmpty(this.coordinaterIds)) {
			StringBuilder sb = new StringBuilder();
			for (Long userId : this.coordinaterIds) {
				sb.append(',').append(userId);
			}
			String assigneeIds = sb.substring(1);
			LocaleString assignees = new LocaleString(WfUtils.getUsersName(this.coordinaterIds));
			operationLog.setAssigneeId(assigneeIds);
			operationLog.setAssignee(assignees);
		}

		operationLog.setNote(
				WfUtils.getPromptWordLocaleString("撤回协办请求", "TaskCoordinateRequestWithdrawCmd_0", "bos-wf-engine"));
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}
}
