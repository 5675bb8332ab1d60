/*
 * Moves a batch of workflow tasks from one participant (ownerId) to another (transfererId) and
 * returns a map with a "title" summary and a "details" text of failure reasons. execute skips the
 * batch when TaskUtils.handledRequest reports its comma-joined id key as already handled, and
 * otherwise asks AllTasksAllowTransferCmd whether the batch may be transferred. It then calls
 * transferTasks for each task, and for the owner's composed subtasks of composite tasks.
 * transferTasks validates participants, appends event parameters to the shared
 * tasksTransferEventParams list, and writes a handle log. It also moves identity links, to-dos and
 * rule relations to the new user. After the loop, the present assignee is refreshed once per
 * process instance and a single transfer event carrying all collected parameters is triggered.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.TasksTransferEventParams;

/**
 * @Description: 多个任务转交命令
 *
 */
public class TasksTransferCmd implements Command<Map<String, String>>, Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Ids to transfer, in order; the same list joined with "," forms the request key passed to
	 * handledRequest and removeHandledRequest.
	 */
	private List<Long> taskIds;
	/**
	 * User who receives the tasks: they become the assignee on the handle log, the new user on
	 * identity links and the recipient of the new to-do.
	 */
	private Long transfererId;
	private ILocaleString transferOpinion;
	private Boolean transferSubscribe;
	/**
	 * Participant giving the tasks up: their links, to-do and folder/priority rule relations are
	 * replaced or removed, and their id selects which composed subtasks are transferred.
	 */
	private Long ownerId;
	/**
	 * Rule-relation type inserted for the transferer in saveTransfererInfo.
	 */
	private static final String PASS = "pass";
	/**
	 * Filled by transferTasks with one entry per task that passes validation, then sent as a whole
	 * in the single transfer event at the end of execute.
	 */
	private List<TasksTransferEventParams> tasksTransferEventParams = new ArrayList<>();

	public TasksTransferCmd(List<Long> taskIds, Long transferer, ILocaleString transferOpinion, Boolean transferSubscribe, Long ownerId) {
		this.taskIds = taskIds;
		this.transfererId = transferer;
		this.transferOpinion = transferOpinion;
		this.transferSubscribe = transferSubscribe;
		this.ownerId = ownerId;
	}
	
	private Log logger = LogFactory.getLog(this.getClass());
	
	@Override
	public Map<String, String> execute(CommandContext commandContext) {
		// A null id list, or a key already reported as handled, makes execute return null instead
		// of a result map.
		if (null != this.taskIds && !TaskUtils.handledRequest("TasksTransferCmd", WfUtils.listToString(this.taskIds, ","))) {// 避免重复处理同一请求
			StringBuilder resultsb = new StringBuilder();
			Map<String, String> results = new HashMap<String, String>(); // 转交结果
			int success = 0;
			int fail = 0;
			// The check covers the whole batch: when it returns false no task is touched and every
			// id counts as failed.
			boolean isAllowTransfer = new AllTasksAllowTransferCmd(this.taskIds).execute(commandContext);// 判断是否允许转交任务
			if (!isAllowTransfer) { // 不允许转交
				fail = this.taskIds.size();
				// Released here because this branch never reaches the finally block below.
				TaskUtils.removeHandledRequest("TasksTransferCmd", WfUtils.listToString(this.taskIds, ","));
				resultsb.append(ResManager.loadKDString("不允许转交任务", "TasksTransferCmd_6", "bos-wf-engine", new Object[0]));
			} else {
				try {
					for (Long taskId : this.taskIds) { // 转交任务列表
						String result = transferTasks(commandContext, taskId);
						// 获取该节点组合子任务
						if ("OK".equals(result) && TaskHelper.isComposeTask(taskId)) {
							List<Long> composedTaskIds = commandContext.getTaskEntityManager().findComposedTaskIdsByCompositeTaskIdAndUserId(taskId,this.ownerId);
							for (Long composedTaskId : composedTaskIds) {
								result = transferTasks(commandContext, composedTaskId);
							}
						}
						// 统计转交结果
						if ("OK".equalsIgnoreCase(result)) {
							success++;
						} else {
							fail++;
							resultsb.append(result).append("\r\n");
						}
					}

					// Runs after every transfer, so each process instance is updated once with all
					// tasks of the batch.
					updateHiTaskPresentAssignee(commandContext);//更新 当前节点处理人

					//多条任务转交事件调用
					Map<String, Object> eventMap = new HashMap<>();
					eventMap.put("tasksTransferEventParams", this.tasksTransferEventParams);
					eventMap.put("transferOpinion", this.transferOpinion);
					eventMap.put("transferId", this.transfererId);
					eventMap.put("transferType", "OrdinaryTransfer");//普通转交
					// One event for the whole batch, serialized to JSON; transferType
					// "OrdinaryTransfer" marks a normal transfer.
					new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
				} catch (Exception e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
					// Ids not yet reached count as failed: with 5 ids and an exception on the
					// third after two successes, fail becomes 5 - 2 = 3.
					fail = this.taskIds.size() - success;
					resultsb.append(e.getMessage()).append("\r\n");
				} finally {
					// The request key is released in finally so that a failed batch can be
					// resubmitted. When transfer is refused, the key is released in that branch
					// instead.
					if (null != this.taskIds) {
						TaskUtils.removeHandledRequest("TasksTransferCmd", WfUtils.listToString(this.taskIds, ","));
					}
				}
			}

			// Placeholders are the configured transfer name, batch size, success and fail counts;
			// a refused batch of 4 reports 0 successes and 4 failures.
			String title = String.format(ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条。", "TasksTransferCmd_1", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getTransferName(), null == this.taskIds ? 0 : this.taskIds.size(), success, fail);
			StringBuilder details = new StringBuilder();
			// details stays empty when no failure reason was collected.
			if (resultsb.length() > 0) {
				details.append(ResManager.loadKDString("失败原因:\r\n", "TasksTransferCmd_2", "bos-wf-engine", new Object[0])).append(resultsb);
			}

			results.put("title", title);
			results.put("details", details.toString());
			return results;
		} else {
			return null;
		}
	}

	/**
	 * Groups the tasks that still exist by process instance id. Each group's map holds every task
	 * id as a string key mapped to the id, plus "execution" holding the execution of the last task
	 * seen in that instance. BPMNUtil then updates the present assignee once per group; ids whose
	 * task no longer resolves are skipped.
	 */
	private void updateHiTaskPresentAssignee(CommandContext commandContext) {//更新 当前节点处理人
		Map<Long, Map<String, Object>> execIdParam = new HashMap<>();
		for (int i = 0; i < taskIds.size(); i++) {
			Long taskId = taskIds.get(i);
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
			if (null == task) {
				continue;
			}
			// The grouping key is the process instance id.
			Long executionId = task.getProcessInstanceId();
			if (execIdParam.get(executionId) != null) {
				execIdParam.get(executionId).put(String.valueOf(taskId), taskId);
				execIdParam.get(executionId).put("execution", task.getExecution());
			} else {
				Map<String, Object> map = new HashMap<>();
				map.put(String.valueOf(taskId), taskId);
				map.put("execution", task.getExecution());
				execIdParam.put(executionId, map);
			}

		}
		for (Map.Entry<Long, Map<String, Object>> entry : execIdParam.entrySet()) {
			BPMNUtil.updateHitaskInstPresentAssignee((ExecutionEntity) entry.getValue().get("execution"), entry.getValue());
		}
	}

	/**
	 * Returns "OK" or a localized failure text naming the bill number. An id that no longer
	 * resolves to a task also returns "OK" without any write, so the caller counts it as a
	 * success. All checks run before any write, so a refused task leaves no event parameter or
	 * record.
	 */
	private String transferTasks(CommandContext commandContext, Long taskId) {
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		if (null != taskEntity) {
			
			//获取单据号
			String billNo = getBillNoByTaskId(commandContext, taskId);
			
			//校验
			List<Long> ownerids = TaskUtils.getParticipantIdsByTaskId(taskId);
			// A null participant list is reported as possibly already handled and an empty one as
			// having no participants; a transferer who is already a participant is refused.
			if (null == ownerids) {
				return String.format(ResManager.loadKDString("任务[%s]可能已经被处理完成。", "TasksTransferCmd_3", "bos-wf-engine", new Object[0]), billNo);
			} else if (ownerids.isEmpty()) {
				return String.format(ResManager.loadKDString("任务[%s]当前节点参与人为空。", "TasksTransferCmd_4", "bos-wf-engine", new Object[0]), billNo);
			} else if(ownerids.contains(this.transfererId)){
				return String.format(ResManager.loadKDString("该人员已经为任务[%1$s]的参与人，不可以%2$s给此人。", "TasksTransferCmd_5", "bos-wf-engine",
						new Object[0]), billNo, WfConfigurationUtil.getTransferName());
			}

			//多条任务转交事件参数获取
			TasksTransferEventParams tasksTransferEventParam = new TasksTransferEventParams();
			tasksTransferEventParam.setTaskId(taskId);
			tasksTransferEventParam.setOwnerId(ownerids);
			tasksTransferEventParam.setBusinessKey(taskEntity.getBusinessKey());
			tasksTransferEventParam.setBillNo(taskEntity.getBillNo());
			tasksTransferEventParam.setEntityNumber(taskEntity.getEntityNumber());
			// Added only after validation, so the final event lists only tasks that passed the
			// checks.
			this.tasksTransferEventParams.add(tasksTransferEventParam);

			//获取转交任务信息
			TaskHandleLogEntity entity = getTaskHandleLogEntity(commandContext, taskEntity);

			////任务转交事件调用
			dispatchTransferEvent(entity);

			// 恢复撤销前的委托人待办
			new ResumeDelegateTasksCmd(taskId).execute(commandContext);

			//保存转交信息 处理委派场景办理记录以及其它信息
			saveTransfererInfo(commandContext, entity, taskId, taskEntity);

			//处理YZJ待办信息
			dealWithToDoInfo(commandContext, taskId);

		}
		return "OK";
	}

	/**
	 * Re-reads the task; the only caller, transferTasks, passes ids that already resolved.
	 */
	private String getBillNoByTaskId(CommandContext commandContext,Long taskId) {
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		return taskEntity.getBillNo();
	}

	/**
	 * Builds an unsaved handle-log row of type "transfer". Assignee fields describe transfererId,
	 * the new handler, and owner fields describe ownerId, each with a plain name and a
	 * ParticipantHelper display format. The create and modify dates share one clock reading.
	 */
	private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext,
			TaskEntity taskEntity) {
		TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();

		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();// 系统当前时间
		taskHandleLogEntity.setAssigneeid(this.transfererId); // 转交人ID
		taskHandleLogEntity.setAssignee(WfUtils.findUserName(this.transfererId)); // 转交人名字
		taskHandleLogEntity.setOwnerId(this.ownerId); // 转交人ID
		taskHandleLogEntity.setOwner(WfUtils.findUserName(this.ownerId)); // 转交人名字

		taskHandleLogEntity.setOwnerFormat(ParticipantHelper.getParticipantDisplayInfo(taskEntity, this.ownerId));// 具备格式的转交人
		taskHandleLogEntity.setAssigneeFormat(ParticipantHelper.getParticipantDisplayInfo(taskEntity, this.transfererId));// 具备格式的处理人

		taskHandleLogEntity.setCreateDate(date);
		taskHandleLogEntity.setModifyDate(date);
		// 转交
		taskHandleLogEntity.setType("transfer");
		// 处理的任务ID
		taskHandleLogEntity.setTaskId(taskEntity.getId());
		// 处理的意见
		if(null != this.transferOpinion && this.transferOpinion.toString() != null) {
			taskHandleLogEntity.setOpinion(this.transferOpinion);
		}

		// 办理后是否通知转交人
		taskHandleLogEntity.setSubscribe(this.transferSubscribe);
		taskHandleLogEntity.setProcessDefinitionId(taskEntity.getProcessDefinitionId());
		taskHandleLogEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
		taskHandleLogEntity.setBusinessKey(taskEntity.getBusinessKey());
		taskHandleLogEntity.setBillNo(taskEntity.getBillNo());
		taskHandleLogEntity.setActivityId(taskEntity.getTaskDefinitionKey());
		taskHandleLogEntity.setActivityName(taskEntity.getName());
		return taskHandleLogEntity;
	}

	/*任务转交事件调用*/
	private void dispatchTransferEvent(TaskHandleLogEntity entity) {
		// Uses the engine configuration from the thread's Context; nothing is dispatched while the
		// dispatcher is disabled.
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if(eventDispatcher.isEnabled() && (entity != null)) {
			eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entity));
		}
	}

	/*处理YZJ待办信息*/
	private void dealWithToDoInfo(CommandContext commandContext, Long taskId) {
		//删除原处理人待办
		List<Long> userIds = new ArrayList<>();
		// Moves the to-do: the owner's to-do for this task is deleted and a transfer to-do is
		// created for the transferer.
		userIds.add(this.ownerId);
		commandContext.getMessageService().deleteToDo(taskId, userIds);
		//新增待办任务
		List<Long> transfererIds = new ArrayList<>();
		transfererIds.add(this.transfererId);
		commandContext.getMessageService().createTransferToDo(taskId, transfererIds);
	}

	/*保存转交信息 处理转交场景办理记录以及其它信息*/
	private TaskHandleLogEntity saveTransfererInfo(CommandContext commandContext, TaskHandleLogEntity taskHandleLogEntity, Long taskId, TaskEntity task) {
		// Only links of type "participant" are moved from the owner to the transferer.
		String type = "participant";

		//根据审批策略处理协调审批任务
		new TaskTransferDealWithCoordinateCmd(taskId, this.transfererId.toString()).execute(commandContext);

		TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
		// Inserted first; the operation log on the next step is recorded from this same entity.
		taskHandleLogEntityManager.insert(taskHandleLogEntity);

		WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);

		saveTransfererInfoForUpdateHiIdentity(commandContext, type, taskId);

		saveTransfererInfoForUpdateIdentity(commandContext, type, taskId);
		commandContext.getTaskEntityManager().updateTaskParticipantName(taskId, this.ownerId, this.transfererId);

		List<Long> transfererIds = new ArrayList<>();
		transfererIds.add(this.transfererId);
		commandContext.getHistoryManager().recordTaskParticipant(taskHandleLogEntity.getTaskId(), ownerId, transfererIds); // 转交后 更新历史参与人 原处理人不在可见

		commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, task, this.ownerId, this.transfererId);

		//更新分析规则结构
		TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, this.transfererId, PASS);
		TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, this.ownerId, "folder");
		TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, this.ownerId, "priority");
		TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, this.transfererId, "coordinate");

		//处理委派场景办理记录
		List<Long> transferIds = new ArrayList<>();
		transferIds.add(this.transfererId);
		new TaskTransferDealWithSameUserCmd(taskId, transferIds).execute(commandContext); //判断是否经办人、处理人、转交人是否重复

		//执行任务监听器
		if (JobUtil.isInJobThread()) {
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
			commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners((UserTask)process.getFlowElement(task.getTaskDefinitionKey()), task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
		} else {
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
				@Override
				public void closed(CommandContext commandContext) {
					commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners((UserTask)process.getFlowElement(task.getTaskDefinitionKey()), task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
				}
			});
		}
		return taskHandleLogEntity;
	}

	/*保存转交信息、处理委派场景办理记录 -^保存转交信息*/
	private void saveTransfererInfoForUpdateHiIdentity(CommandContext commandContext, String type, Long taskId) {
		HistoricIdentityLinkEntityManager  historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();
		List<HistoricIdentityLinkEntity> entity = historicIdentityLinkEntityManager.
				findHistoricIdentityLinksByTaskUserGroupAndType(taskId, this.ownerId, type);
		// This fresh instance is replaced when a link exists and discarded otherwise.
		HistoricIdentityLinkEntity historicIdentityLinkEntity = new HistoricIdentityLinkEntityImpl();
		if (entity!=null && !entity.isEmpty()) {
			historicIdentityLinkEntity = entity.get(0);
			if (null == historicIdentityLinkEntity.getOwnerId() || 0 == historicIdentityLinkEntity.getOwnerId()) {
				historicIdentityLinkEntity.setOwnerId(this.ownerId);
			}
			if(null != this.transferOpinion && this.transferOpinion.toString() != null) { // 如果有评论意见
				historicIdentityLinkEntity.setTransferOpinion(this.transferOpinion);
			}
			historicIdentityLinkEntity.setUserId(this.transfererId);
			TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
			ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(taskEntity, this.transfererId);
			historicIdentityLinkEntity.setUserNameFormatter(participantDisplayInfo);
			historicIdentityLinkEntity.setUserName(WfUtils.findUserName(this.transfererId));

			// Names, display format, read time and priority are all reset together, so the link
			// shows the transferer as an unread participant.
			historicIdentityLinkEntity.setReadTime(null);//转交后需要将已读状态清空，以便于新经办人发送YZJ待办
			historicIdentityLinkEntity.setPriority(0);//转交后将已读过的已处理意见优先级设成普通
			historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
		}
	}

	/*保存转交信息、处理委派场景办理记录 -^处理委派场景*/
	private void saveTransfererInfoForUpdateIdentity(CommandContext commandContext, String type, Long taskId) {
		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.
				findIdentityLinkByTaskUserAndType(taskId, this.ownerId, type);
		IdentityLinkEntity identityLinkEntity = new IdentityLinkEntityImpl();
		if(identityLinkEntitys!=null && !identityLinkEntitys.isEmpty()){
			identityLinkEntity = identityLinkEntitys.get(0);
			if(null == identityLinkEntity.getOwnerId() || 0 == identityLinkEntity.getOwnerId()) {
				identityLinkEntity.setOwnerId(this.ownerId);
			}
			if(null != this.transferOpinion && this.transferOpinion.toString() != null) { // 如果有评论意见
				identityLinkEntity.setTransferOpinion(this.transferOpinion);
			}
			identityLinkEntity.setUserId(this.transfererId);
			identityLinkEntity.setUserName(WfUtils.findUserName(this.transfererId));
			TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
			ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(taskEntity, this.transfererId);
			identityLinkEntity.setUserNameFormatter(participantDisplayInfo);
			identityLinkEntity.setReadTime(null);//转交后需要将已读状态清空，以便于新经办人发送YZJ待办
			identityLinkEntity.setPriority(0);//转交后将已读过的已处理意见优先级设成普通
			identityLinkEntityManager.update(identityLinkEntity);

			//协调审批处理
			List<IdentityLinkEntity> coIdentityLinkEntities = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, this.transfererId, "coordinate");
			if (coIdentityLinkEntities != null && !coIdentityLinkEntities.isEmpty()) {
				RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();
				for (IdentityLinkEntity coIdentityLinkEntity : coIdentityLinkEntities) {
					identityLinkEntityManager.delete(coIdentityLinkEntity);
					ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate", this.transfererId.toString());
				}
			}
		}
	}

}
