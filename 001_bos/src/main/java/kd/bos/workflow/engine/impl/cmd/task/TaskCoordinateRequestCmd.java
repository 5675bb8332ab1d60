/*
 * Adds coordinators to a workflow task, either as a new coordinate request from a task participant
 * or as a transfer of an existing coordinate link to other users. execute first validates and
 * filters userIds. It then rewrites identity links and to-dos for the chosen mode. For each target
 * user it writes a handle log, a coordinate identity link and rule relations, and then creates
 * coordinate to-dos and an optional message. It finally closes the transferring user's historic
 * coordinate links, runs after-listeners, fires a coordinate event and refreshes the historic
 * task's present assignee. The constructor flags steer every branch, and execute itself overwrites
 * userIds and, on transfer, isPublic.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskCoordinateScene;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * 任务协办委托 任务协办
 */
public class TaskCoordinateRequestCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Field name for the fallback query in saveTaskCoordinateInfo that finds participant links
     * whose parent task is this task.
     */
    private static final String PARENTTASKID = "parenttaskid";
    private Long taskId;
    private List<Long> userIds;
    /**
     * The coordinate opinion; it is transient, so it is not serialized with the command. It goes
     * into handle logs, link transfer opinions, the message body, listener params and the event
     * payload.
     */
    private transient ILocaleString coordinateMsg;
    private Long ownerId;
    /**
     * Unboxed in every if, so it must be non-null. True selects the transfer path, false the
     * request path.
     */
    private Boolean isTaskCoodinate;
    /**
     * When isAuto is true, this replaces ownerId (first transfer step) and the current user (to-do
     * and history cleanup) as the transferring user.
     */
    private Long origAutoCoorUserId;
    /**
     * The transfer path may overwrite this from the deleted coordinate link.
     * saveTaskCoordinateInfo stores it as-is for transfers and inverted for requests.
     */
    private Boolean isPublic;
    /**
     * 协办操作业务时间
     */
    private Date currentDate = WfUtils.now();
    /**
     * 是否是自动批量协办
     */
    private Boolean isAuto = Boolean.FALSE;
    /**
     * 传递动态属性信息
     */
    private transient Map<String, Object> dynInfo;

    /**
     * 批量工作协办转交
     */
    private Boolean worksBatchTransfer = Boolean.FALSE;

    /**
     * taskId、参与人id、参与人意见、
     *
     * @param taskId
     * @param isTaskCoodinate 是否协办转交
     * @param userIds
     * @param coordinateMsg
     * @param ownerId
     */
    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Boolean isAuto) {
        // Delegates to the six-argument constructor, so worksBatchTransfer stays FALSE, dynInfo
        // stays null and origAutoCoorUserId stays null.
        this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
        this.isAuto = isAuto;
    }

    /**
     * 批量转交协办
     *
     * @param taskId            任务id
     * @param isTaskCoodinate   是否协办转交
     * @param origAutoCoorUserId 审批人(转交人)
     * @param userIds           协办人(被转交人)
     * @param coordinateMsg     协办意见
     * @param ownerId           协办人(owner)
     * @param isPublic
     * @param isAuto
     * @param worksBatchTransfer 批量工作协办转交
     */
    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, Long origAutoCoorUserId, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Boolean isAuto, Boolean worksBatchTransfer){
        // Only this constructor sets origAutoCoorUserId, which the isAuto transfer path reads in
        // place of ownerId and the current user.
        this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
    	this.origAutoCoorUserId = origAutoCoorUserId;
        this.isAuto = isAuto;
    	this.worksBatchTransfer = worksBatchTransfer;
    }

    /**
     * taskId、参与人id、参与人意见、
     *
     * @param taskId
     * @param isTaskCoodinate 是否协办转交
     * @param userIds
     * @param coordinateMsg
     * @param ownerId
     */
    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic) {
        // Base constructor. isAuto and worksBatchTransfer keep their FALSE defaults and dynInfo
        // stays null, so execute computes no priority and priority stays 0.
        this.taskId = taskId;
        this.userIds = userIds;
        this.coordinateMsg = coordinateMsg;
        this.ownerId = ownerId;
        this.isTaskCoodinate = isTaskCoodinate;
        this.isPublic = isPublic;
    }
    
   
    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic,  Map<String, Object> dynInfo) {
    	// dynInfo is read only for its "priority" entry, which yields the link priority and an
    	// extra rule relation type.
    	this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
        this.dynInfo = dynInfo;
    }

    /**
     * 工作协办转交
     * @param taskId 任务ID
     * @param isTaskCoodinate 是否是协办转交
     * @param worksBatchTransfer 是否是批量工作转交
     * @param userIds 协办人可以是审批人(转交人员)
     * @param coordinateMsg 协办意见
     * @param ownerId 转交人
     * @param isPublic
     */
	public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, Boolean worksBatchTransfer, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic){
		// Marks a works transfer. With worksBatchTransfer true, checkCoordinateUser rejects any
		// target that is already a participant, and the handle log drops the opinion.
		this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
		this.worksBatchTransfer = worksBatchTransfer;
	}

	/**
	 * Returns the confirmation text from getReturnMsg. The steps run in a fixed order: validate
	 * users, change the existing links for the chosen mode, save per-user logs and links, create
	 * to-dos and the message, close the transferrer's coordinate history, notify listeners and the
	 * event trigger, resume delegations, then update the historic assignee.
	 */
	@Override
    public String execute(CommandContext commandContext) {
        // An empty list falls to the else branch and throws. A null list would throw
        // NullPointerException here.
        if (!userIds.isEmpty()) {
            // Owner written into the new coordinate links and request logs. On transfer it comes
            // from the deleted link and stays null if no link was found; on request it is ownerId.
            Long taskOwnerId = null;
            // 协办人检测
            checkCoordinateUser();
            if (isTaskCoodinate) {
                //协办转交
                Long userId = ownerId;
                if(isAuto)
                {
                    userId = origAutoCoorUserId;
                }
                // Loads the transferring user's "coordinate" links on this task. Only these are
                // removed, so other coordinators keep theirs.
                List<IdentityLinkEntity> identityLinkEntities = new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId,
                        userId, "coordinate").execute(commandContext);
                if (identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
                    IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
                    List<Long> deleteUserIds = new ArrayList<>(identityLinkEntities.size());
                    // Deletes each link and queues its user for to-do removal. isPublic and
                    // taskOwnerId end up holding the values of the last link in the list, so the
                    // new links inherit that visibility and owner.
                    for (IdentityLinkEntity identityLinkEntitie : identityLinkEntities) {
                        isPublic = identityLinkEntitie.getIsPublic();
                        taskOwnerId = identityLinkEntitie.getOwnerId();
                        identityLinkEntityManager.delete(identityLinkEntitie.getId());
                        deleteUserIds.add(identityLinkEntitie.getUserId());
                    }
                    List<Long> coordinateUserIds = new ArrayList<>();
                    coordinateUserIds.add(userId);
                    // The transferring user is passed as the source list, and the event builder
                    // also receives the target userIds. No transfer event fires when no link was
                    // found.
                    dispatchTaskCoordinateLisnter(TaskCoordinateScene.TASKCOORDINATETRANFER, coordinateUserIds);
                    if (!deleteUserIds.isEmpty()) {
                        commandContext.getMessageService().deleteToDo(taskId, deleteUserIds);
                    }
                }
            } else {
                // A manual request: the caller must be a participant, and all other participants
                // are removed so that only the owner remains.
                if (!isAuto) {
                    taskOwnerId = ownerId;
                    IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
                    //请求协办时，当前操作人必须是任务参与人
                    List<IdentityLinkEntity> identityLinks = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
                    // Throws before any deletion when ownerId (or the current user) holds no
                    // participant link, so nothing is changed on failure.
                    checkIsParticipantOperate(identityLinks);
                    // Dispatched before the other participants' links are deleted.
                    dispatchTaskCoordinateLisnter(TaskCoordinateScene.TASKCOORDINATEREQUEST, null);
                    //删除委托人以外的其他参与人关系
                    if (identityLinks != null && !identityLinks.isEmpty()) {
                        List<Long> deleteUserIds = new ArrayList<Long>();
                        for (IdentityLinkEntity identityLinkEntitie : identityLinks) {
                            // Keeps ownerId's link and every non-participant link, such as
                            // existing coordinate links. Example: participants A (owner), B and C
                            // lose B and C, and B's and C's to-dos are deleted.
                            if (!ownerId.equals(identityLinkEntitie.getUserId()) && "participant".equals(identityLinkEntitie.getType())) {
                                identityLinkEntityManager.delete(identityLinkEntitie.getId());
                                deleteUserIds.add(identityLinkEntitie.getUserId());
                            }
                        }
                        // 删除其他参与人的待办
                        if (!deleteUserIds.isEmpty()) {
                            commandContext.getMessageService().deleteToDo(taskId, deleteUserIds);
                        }
                    }
                    //删除其他参与人未结束的历史参与人关系
                    HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
                            commandContext.getHistoricIdentityLinkEntityManager();
                    List<HistoricIdentityLinkEntity> historicIdentityLinkEntitys =
                            historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskId(taskId);
                    if (historicIdentityLinkEntitys != null && !historicIdentityLinkEntitys.isEmpty()) {
                        for (HistoricIdentityLinkEntity historicIdentityLinkEntity : historicIdentityLinkEntitys) {
                            // Only open historic participant links (end time null) of other users
                            // are deleted; ended ones stay as history.
                            if (!ownerId.equals(historicIdentityLinkEntity.getUserId()) && "participant"
                                    .equals(historicIdentityLinkEntity.getType()) && (historicIdentityLinkEntity.getEndTime()
                                    == null)) {
                                historicIdentityLinkEntityManager.delete(historicIdentityLinkEntity.getId());
                            }
                        }
                    }
                    //处理审批页面当前参与人显示多个，应该只显示委托人
                    TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
                    List<Long> taskIdList = new ArrayList<Long>(1);
                    taskIdList.add(taskId);
                    List<TaskEntity> taskEntityList = taskEntityManager.findByTaskIds(taskIdList);
                    if (taskEntityList != null && !taskEntityList.isEmpty()) {
                        // Sets the task's participant name to the owner's user name. When the
                        // display setting is on, the formatted display info replaces it before the
                        // single update.
                        TaskEntity taskEntity = taskEntityList.get(0);
                        taskEntity.setParticipantName(WfUtils.findUserName(ownerId));
                        if (WfConfigurationUtil.isDisplaySetting()) {
                            taskEntity.setParticipantName(ParticipantHelper.getParticipantDisplayInfo(taskEntityList.get(0), ownerId));
                        }
                        taskEntityManager.update(taskEntity);
                    }
                } else {
                    // An auto request skips the participant check and all link pruning. It only
                    // records ownerId as owner and fires the request event.
                    if(isAuto) {
                        taskOwnerId = ownerId;
                        dispatchTaskCoordinateLisnter(TaskCoordinateScene.TASKCOORDINATEREQUEST, null);
                    }
                }
            }
            // Stays 0 unless dynInfo is non-empty. saveTaskCoordinateInfo relies on this: a
            // non-zero priority implies dynInfo is present.
            Integer priority = 0;
			if (WfUtils.isNotEmptyForMap(dynInfo)) {
            	Object level = dynInfo.get("priority");
            	//根据任务级别计算优先级
        		priority = TaskHelper.getPriorityValueByTaskLevel(level, taskId);
        	}
            // Computed once and shared by every user's log, link and relation, and by the to-do
            // and message.
            LocaleString coordinateSubject = calcCoordinateSubject();
            // Each target user gets its own handle log, coordinate identity link and rule
            // relations, all carrying the same owner, priority and subject.
            for (Long userId : userIds) {
                TaskHandleLogEntity entity = getTaskHandleLogEntity(commandContext, userId, taskOwnerId, coordinateSubject);
                saveTaskCoordinateInfo(commandContext, entity, taskOwnerId, priority, coordinateSubject);
            }
            //设置默认语言的主题
            if (WfUtils.isNotEmpty(coordinateSubject)) {
            	if(WfUtils.isNotEmpty(coordinateSubject.getLocaleValue())) {
            		coordinateSubject.setItem("GLang", coordinateSubject.getLocaleValue());
            	}
            }
            // Uses the possibly filtered userIds, so users dropped in auto mode get no to-do.
            commandContext.getMessageService().createCoordinateToDo(taskId, userIds, coordinateSubject);
            sendTextMessage(commandContext, taskId, userIds, ownerId, coordinateSubject);
            //协办转交时删除转交人的待办，并结束其历史协办记录
            if (isTaskCoodinate) {
                List<Long> ownerIds = new ArrayList<Long>(1);
                // Unlike the first transfer step, which used ownerId, this cleanup targets the
                // current user, or origAutoCoorUserId when isAuto is true.
                Long userId = RequestContext.get().getCurrUserId();
                if(isAuto)
                {
                    userId = origAutoCoorUserId;
                }
                ownerIds.add(userId);//当前用户的待办
                commandContext.getMessageService().deleteToDo(taskId, ownerIds, false);
                HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
                List<HistoricIdentityLinkEntity> entities = manager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, userId, "coordinate");
                // Closes each of that user's historic coordinate links. Example: createDate
                // 10:00:00 and currentDate 10:05:00 give a duration of 300000 ms. currentDate is
                // taken when the command is constructed, not when it executes.
                for (HistoricIdentityLinkEntity entity : entities) {
                    entity.setEndTime(currentDate);
                    entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
                    entity.setPriority(priority);
                    manager.update(entity);
                }
            }
            //获取任务实体，执行任务监听器相关事件
            if (WfUtils.isNotEmpty(taskId)) {
                TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
                // A missing task skips both the after-coordinate-request listeners and the event
                // trigger without error.
                if (task != null) {
                    Map<String, Object> param = new HashMap<>();
                    param.put("opinion", coordinateMsg);
                    param.put("targetUserId", userIds);
                    param.put("ownerId", ownerId);
                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                            .executeAfterTaskListeners(task, "afterCoordReq", param);
                    //触发协办请求事件
                    Map<String, Object> eventMap = new HashMap<>();
                    eventMap.put("busKey", task.getBusinessKey());
                    eventMap.put("billNo", task.getBillNo());
                    eventMap.put("entityNum", task.getEntityNumber());
                    eventMap.put("ownerId", ownerId);
                    eventMap.put("userIds", userIds);
                    eventMap.put("taskId", taskId);
                    eventMap.put("coordinateMsg", coordinateMsg);
                    // The payload map is serialized to JSON and handed to the event trigger
                    // together with the coordinate-request event code.
                    new EventTriggerCmd(TaskEventTypeEnum.TASK_COORDINATE_REQ_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
                }
            }
            //处理任务的委托关系
            if(!isTaskCoodinate&&!isAuto) {
                new ResumeDelegateTasksCmd(taskId, "coordinateTask").execute(commandContext);
            }
            // 更新历史任务的当前处理人
            updateHiTaskPresentAssignee();
            // Built from userIds after filtering, so only users actually added are named.
            return getReturnMsg();
        } else {
            throw new WFTaskException(WFErrorCode.participantExistForCoordinateError());
        }
    }

    /*请求协办时，当前操作人必须是任务参与人*/
    private void checkIsParticipantOperate(List<IdentityLinkEntity> identityLinks) {
        // A null or empty link list skips the check, and the request proceeds.
        if (CollectionUtil.isNotEmpty(identityLinks)) {
            Long currUserId = RequestContext.get().getCurrUserId();
            // ownerId takes precedence over the request's current user when it is present.
            if (!WfUtils.isEmpty(ownerId)) {
                currUserId = ownerId;
            }
            boolean exist = false;
            for (IdentityLinkEntity identityLink : identityLinks) {
                // A match needs both the same user and the "participant" type; a coordinate link
                // of the same user does not count.
                if (currUserId.equals(identityLink.getUserId()) && "participant".equals(identityLink.getType())) {
                    exist = true;
                }
            }
            if (!exist) {
                throw new WFTaskException(WFErrorCode.coordinateRequestNotContainsParticipantError());
            }
        }
    }

    /**
     * 计算当前协办主题
     */
    private LocaleString calcCoordinateSubject() {
        // Returns an empty LocaleString when the task is not found; callers test isNotEmpty before
        // using it.
        LocaleString coordinateSubject = new LocaleString();
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        if (task != null) {
            try {
                // The target users ("[1, 2]" list text), the opinion and the scene are exposed as
                // transient variables so the task subject template can read them during
                // evaluation.
                task.setTransientVariable("taskcoordinateuserid", userIds.toString());
                task.setTransientVariable("taskcoordinatemsg", coordinateMsg);
                task.setTransientVariable("taskscene", "coordinate");
                ILocaleString taskSubject = TaskBehaviorUtil.getTaskSubject(
                        (UserTask) ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey()),
                        task, task.getBusinessKey(), task.getEntityNumber());
                if (WfUtils.isNotEmpty(taskSubject)) {
                    // Copies every language entry into a LocaleString because the callers expect
                    // that type.
                    for (Map.Entry<String, String> entry : taskSubject.entrySet()) {
                        coordinateSubject.put(entry.getKey(), entry.getValue());
                    }
                }
            } finally {
                // The finally block removes the variables even when subject evaluation throws, so
                // they do not leak into later evaluation of the same task entity.
                task.removeTransientVariable("taskcoordinateuserid");
                task.removeTransientVariable("taskcoordinatemsg");
                task.removeTransientVariable("taskscene");
            }
        }
        return coordinateSubject;
    }

    private void updateHiTaskPresentAssignee() {
        if (WfUtils.isNotEmpty(taskId)) {
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
            // Passes the task's execution with a null second argument to refresh the historic
            // task's present assignee.
            BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
        }
    }

    private void dispatchTaskCoordinateLisnter(TaskCoordinateScene scene, List<Long> coordinateUserIds) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        // Does nothing while the dispatcher is disabled.
        if (eventDispatcher.isEnabled()) {
            TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
            if (scene == TaskCoordinateScene.TASKCOORDINATEREQUEST) {
                List<Long> coordinateInitiatorIds = new ArrayList<>();
                // Auto requests send an empty initiator list; manual requests send ownerId.
                if(!isAuto) {
                    coordinateInitiatorIds.add(ownerId);
                }
                eventDispatcher.dispatchEvent(ActivitiEventBuilder.createCoordinateTaskEvent(ActivitiEventType.TASK_COORDINATE, taskEntity, coordinateInitiatorIds, userIds, null, scene));
            } else if (scene == TaskCoordinateScene.TASKCOORDINATETRANFER) {
            	if(worksBatchTransfer) {
            		// The flag is set only for the duration of the dispatch so that listeners can
            		// tell a batch works transfer, and it is removed right after.
            		taskEntity.setTransientVariable("isWorksBatchTransfer", Boolean.TRUE);
            	}
                eventDispatcher.dispatchEvent(ActivitiEventBuilder.createCoordinateTransferTaskEvent(ActivitiEventType.TASK_COORDINATE, taskEntity, coordinateUserIds, userIds, null, scene));
                taskEntity.removeTransientVariable("isWorksBatchTransfer");
            }
        }
    }

    /**
     * 如果系统参数配置为协办需要发送消息，
     * 发送整理好的协办消息
     *
     * @param commandContext
     * @param userIds
     * @param ownerId
     */
    private void sendTextMessage(CommandContext commandContext, Long taskId, List<Long> userIds, Long ownerId, ILocaleString coordinateSubject) {
        // Gated by configuration; when coordinate-request messages are off, nothing is looked up
        // or sent.
        if (!WfConfigurationUtil.needCoordinateReqMsg()) {
            return;
        }
        if (!userIds.isEmpty()) {
            // The inviter is the current user's name, replaced by the system label when ownerId
            // matches the ADMIN constant.
            ILocaleString currentUserName = WfUtils.findUserName(RequestContext.get().getCurrUserId());
            if (ownerId == WfConstanst.ADMIN) {
                currentUserName = WFMultiLangConstants.getSystem();
            }
            HistoricTaskInstanceEntity taskObject = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            if (taskObject == null) {
                // Throws after the to-dos are created in execute, so a missing historic task fails
                // the whole command.
                throw new WFTaskException(WFErrorCode.taskNotExist());
            }
            ILocaleString billName = taskObject.getEntityName();
            ILocaleString localeValue = WfUtils.getPromptWordLocaleString("协办：%s",
                    "TaskCoordinateRequestCmd_6", "bos-wf-engine");
            // Formats the title per language by filling the template's %s with the bill's entity
            // name in that same language.
            String zhCNMsg = String.format(localeValue.getLocaleValue_zh_CN(), billName.getLocaleValue_zh_CN());
            String zhTWMsg = String.format(localeValue.getLocaleValue_zh_TW(), billName.getLocaleValue_zh_TW());
            String enUSMsg = String.format(localeValue.getLocaleValue_en(), billName.getLocaleValue_en());
            ILocaleString title = WfUtils.getMultiLangValue(zhCNMsg, zhTWMsg, enUSMsg);
            ILocaleString contentValue = WfUtils.getPromptWordLocaleString("邀请人：%1$s<br>意见：%2$s",
                    "TaskCoordinateRequestCmd_8", "bos-wf-engine");
            // Fills the positional %1$s (inviter) and %2$s (opinion) per language.
            // getEmptyStringValue supplies the value for that language, so a null opinion still
            // formats.
            String zhValue = String.format(contentValue.getLocaleValue_zh_CN(),
                    WfUtils.getEmptyStringValue(currentUserName, Lang.zh_CN.toString()),
                    WfUtils.getEmptyStringValue(coordinateMsg, Lang.zh_CN.toString()));
            String twValue = String.format(contentValue.getLocaleValue_zh_TW(),
                    WfUtils.getEmptyStringValue(currentUserName, Lang.zh_TW.toString()),
                    WfUtils.getEmptyStringValue(coordinateMsg, Lang.zh_TW.toString()));
            String enValue = String.format(contentValue.getLocaleValue_en(),
                    WfUtils.getEmptyStringValue(currentUserName, Lang.en_US.toString()),
                    WfUtils.getEmptyStringValue(coordinateMsg, Lang.en_US.toString()));
            ILocaleString content = WfUtils.getMultiLangValue(zhValue, twValue, enValue);

            MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
            MessageInfo info = new MessageInfo();
            info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
            info.setMessageTitle(title);
            info.setMessageContent(content);
            info.setUserIds(userIds);
            // The same URL is used for both the PC and the mobile link.
            String contentUrl = getContentUrl(commandContext, taskId);
            info.setContentUrl(contentUrl);
            info.setMobContentUrl(contentUrl);
            info.setTplScene(MessageTypeEnum.COORDINATE.getNumber());
            if (WfUtils.isNotEmpty(coordinateSubject)) {
                // The subject travels as JSON under "parsesubject" for template parsing, and only
                // when it is non-empty.
                info.putParam("parsesubject", SerializationUtils.toJsonString(coordinateSubject));
            }
            commandContext.getMessageService().sendMessage(ctx, info);
        }
    }

    private String getContentUrl(CommandContext commandContext, Long taskId) {
        // Looks up the task through the thread's command context; the passed context is used only
        // for the activity id.
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        String formId = task.getProcessingPage();
        String mobileFormId = task.getProcessingMobilePage();
        String pCaption = SerializationUtils.toJsonString(MessageServiceUtil.getPCCaptionLocale(task));
        String mCaption = SerializationUtils.toJsonString(MessageServiceUtil.getMBCaptionLocale(task));
        Long activityId = commandContext.getHistoricActivityInstanceEntityManager().findActivityIdByTask(taskId);
        return MessageServiceUtil.buildWebPageUrl(formId, mobileFormId, activityId, task.getBusinessKey(), Boolean.FALSE, pCaption, mCaption);
    }

    /**
     * 获取返回给前端显示的消息
     */
    private String getReturnMsg() {
        // Transfer example: the transfer template with the configured transfer name, then the user
        // names, the coordinate name and "。". A request uses the fixed request prefix in place of
        // the transfer template.
        StringBuilder returnMsg = new StringBuilder();
        if (isTaskCoodinate) {
            returnMsg.append(String.format(ResManager.loadKDString("已%s ", "TaskCoordinateRequestCmd_1", "bos-wf-engine"), WfConfigurationUtil.getTransferName()));
        } else {
            returnMsg.append(ResManager.loadKDString("已请求", "TaskCoordinateRequestCmd_2", "bos-wf-engine"));
        }
        returnMsg.append(WfUtils.getUsersName(userIds)).append(WfConfigurationUtil.getCoordinateName());
        returnMsg.append("。");
        return returnMsg.toString();
    }

    /**
     * 获取协办信息，部分数据需要再次赋值
     *
     * @param assigneeId    协办人
     * @param taskOwnerId
     */
    private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext, Long assigneeId, Long taskOwnerId, LocaleString coordinateSubject) {
        // Only builds the log; saveTaskCoordinateInfo inserts it.
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        taskHandleLogEntity.setAssigneeid(assigneeId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(assigneeId));
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        ILocaleString assigneeFormat = ParticipantHelper.getParticipantDisplayInfo(taskEntity, assigneeId);
        taskHandleLogEntity.setAssigneeFormat(assigneeFormat);
        taskHandleLogEntity.setOpinion(coordinateMsg);
        // On transfer the log owner is the current user, the type is "transfer" and the note
        // depends on worksBatchTransfer. A batch works transfer clears the opinion.
        if (isTaskCoodinate) {
            taskHandleLogEntity.setScenes("coordinateTask");
            taskHandleLogEntity.setOwnerId(RequestContext.get().getCurrUserId());
            taskHandleLogEntity.setType("transfer");
            if(worksBatchTransfer) {
            	taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("移交协办任务",
            			"TaskCoordinateRequestCmd_11","bos-wf-engine"));
            	//批量工作协办转交，不显示“意见”
            	taskHandleLogEntity.setOpinion(null);
            }else {
            	taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("协办转交",
            			"TaskCoordinateRequestCmd_10","bos-wf-engine"));
            }
        } else {
            // On request the log owner is taskOwnerId (ownerId on this path) and the type is
            // "coordinate".
            taskHandleLogEntity.setOwnerId(taskOwnerId);
            taskHandleLogEntity.setType("coordinate");
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("协办请求",
            		"TaskCoordinateRequestCmd_9","bos-wf-engine"));
        }
        // Formatted after the owner is chosen, because the owner differs between transfer and
        // request.
        ILocaleString ownerFormat = ParticipantHelper.getParticipantDisplayInfo(taskEntity, taskHandleLogEntity.getOwnerId());
        taskHandleLogEntity.setOwnerFormat(ownerFormat);
        taskHandleLogEntity.setTaskId(taskId);
        taskHandleLogEntity.setSubscribe(false);
        // 记录历史任务的流程相关信息
        HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        // Process fields are filled only when the historic task exists; otherwise they stay unset.
        if (null != task) {
            taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
            taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
            taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
            taskHandleLogEntity.setBillNo(task.getBillNo());
            taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
            taskHandleLogEntity.setActivityName(task.getName());
        }
        if (WfUtils.isNotEmpty(coordinateSubject)) {
            taskHandleLogEntity.setCurrentSubject(coordinateSubject);
        }
        // 终端方式
        taskHandleLogEntity.setTerminalWay(RequestContext.get().getClient());
        return taskHandleLogEntity;
    }

    /**
     * 保存协办日志、协办人关系及相关数据
     */
    private void saveTaskCoordinateInfo(CommandContext commandContext, TaskHandleLogEntity taskHandleLogEntity, Long taskOwnerId, Integer priority, ILocaleString currentSubject) {
        // The assignee set by getTaskHandleLogEntity is the target user for the link and the
        // relations.
        Long userId = taskHandleLogEntity.getAssigneeid();
        // 保存日志信息
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext
                .getTaskHandleLogEntityManager();
        taskHandleLogEntityManager.insert(taskHandleLogEntity);

        //记录操作日志信息
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        //查询任务的参与人关系
        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, 0L, "participant");
        //未找到时按父任务查询参与人关系
        if (identityLinkEntitys == null || identityLinkEntitys.isEmpty()) {
            QFilter q1 = new QFilter(PARENTTASKID, "=", taskId);
            QFilter q2 = new QFilter("type", "=", "participant");
            identityLinkEntitys = identityLinkEntityManager.findByQueryFilters(new QFilter[]{q1, q2});
        }
        // Without any participant link no coordinate link is inserted, but the rule relations
        // below are still saved.
        if (CollectionUtil.isNotEmpty(identityLinkEntitys)) {
            // The first found link only supplies the parent task, process definition and instance
            // for the new link.
            IdentityLinkEntity identityLinkEntityOwner = identityLinkEntitys.get(0);
            IdentityLinkEntity identityLinkEntity = new IdentityLinkEntityImpl();
            identityLinkEntity.setOwnerId(taskOwnerId);
            identityLinkEntity.setTransferOpinion(coordinateMsg);
            identityLinkEntity.setUserId(userId);
            identityLinkEntity.setUserName(WfUtils.findUserName(userId));
            ILocaleString userNameFormatter = ParticipantHelper.getParticipantDisplayInfo(
                commandContext.getTaskEntityManager().findById(taskId), userId);
            identityLinkEntity.setUserNameFormatter(userNameFormatter);
            identityLinkEntity.setType("coordinate");
            identityLinkEntity.setTaskId(taskId);
            identityLinkEntity.setParenttaskid(identityLinkEntityOwner.getParenttaskid());
            identityLinkEntity.setProcessDefId(identityLinkEntityOwner.getProcessDefId());
            identityLinkEntity.setProcessInstanceId(identityLinkEntityOwner.getProcessInstanceId());
            //当前任务可见的协办，其他参与人即可见
            identityLinkEntity.setIsPublic(isTaskCoodinate ? isPublic : !isPublic);
            identityLinkEntity.setPriority(priority);
            //协办主题
            if (WfUtils.isNotEmpty(currentSubject)) {
                identityLinkEntity.setCurrentSubject(currentSubject);
            }
            identityLinkEntityManager.insert(identityLinkEntity);
        }
        // 保存协办关系数据
        TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, "coordinate", currentSubject);
        // 协办转交时加入pass关系数据，否则删除
        if (isTaskCoodinate) {
            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, "pass");
        } else {
            TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext,taskId, userId, "pass");
        }
        // 保存级别数据
		if (WfUtils.isNotEmptyString(priority) && 0 != priority) {
			Object level = dynInfo.get("priority");
        	if(WfUtils.isNotEmptyString(level)) {
        		TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, level.toString());
        	}
        }
    }
    
    /**
     * 检测协办人参数
     */
	private void checkCoordinateUser() {
		// Null or empty targets throw at once.
		if (CollectionUtil.isEmpty(userIds)) {
			participantIsNullForCoordinateError();
		}
		// Participants are loaded lazily on the first user and then reused for the rest of the
		// list.
		Map<Long, String> participants = null;
		// Works on a copy so that removal does not disturb the loop over userIds.
		List<Long> newUserIds = new ArrayList<>(userIds);
		for (Long userId : userIds) {
			// A null id in the list throws before any lookup.
			if (WfUtils.isEmpty(userId)) {    // 如果参与人为空，则抛异常
				participantIsNullForCoordinateError();
			}
			if (participants == null) {
				participants = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
			}

			// A target that is already a participant is handled in this order: a batch works
			// transfer throws its own error; otherwise auto mode drops the user; otherwise the
			// command throws.
			if (participants.containsKey(userId)) {    // 如果协办人已经是参与人
				if (worksBatchTransfer) {
					throw new WFTaskException(WFErrorCode.participantExistForWorksTransferError());
				} else if (isAuto) {
					// With a Long argument this is remove(Object), so it removes the first equal
					// id rather than an index. Example: [5, 7] with 5 a participant becomes [7].
					newUserIds.remove(userId);
				} else {
					throw new WFTaskException(WFErrorCode.participantExistForCoordinateError());
				}
			}
		}
		// If auto mode dropped every target, the command fails here rather than running with no
		// users.
		if (CollectionUtil.isEmpty(newUserIds)) {
			participantIsNullForCoordinateError();
		}
		// Replaces the field, so every later step in execute sees only the users that passed.
		userIds = newUserIds;
	}

	/**
	 * 抛出参与人为空异常
	 */
	private void participantIsNullForCoordinateError() {
		// Always throws, which lets callers use it as a terminating check.
		throw new WFTaskException(WFErrorCode.participantIsNullForCoordinateError());
	}
}
