/*
 * Records a collaborator's reply to a workflow task invitation of type "coordinate", then closes
 * out that invitation. execute checks that the user is a coordinate participant of the task and
 * loads the task. If the task is found, saveData writes the history (comments, attachments,
 * participant end times) and removes runtime links. dealWithMobInfo then notifies the inviters and
 * clears the replier's to-do. Last, the after-reply task listeners and a reply event are fired.
 * The user id, user name, opinion and one timestamp are captured when the command is built, and
 * every step uses them.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskCoordinateScene;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * Runs inside a CommandContext and returns nothing; the transient fields are not kept by Java
 * serialization, so a deserialized copy has them as null.
 */
public class TaskCoordinateReplyCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long userId;
    private Date currentDate;
    /**
     * The replier's multi-language name, used as the comment assignee and as the third argument of
     * the reminder message text.
     */
    private transient ILocaleString userName;
    private transient ILocaleString taskCoordinateOpinion;
    /**
     * Attachment data in map form, set by the three map-taking constructors and used only when the
     * attachment list is empty.
     */
    private transient Map<String, Object> attch;
    /**
     * Null except in the rich-text constructor, and copied onto comments only when non-empty.
     */
    private String richTextMessage;

    /**
     * Attachment list set only by the first constructor; when it has content it takes precedence
     * over the map in saveHiAttachment.
     */
    private List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos;
    
    /**
     * Locale.toString gives keys such as "zh_CN", "zh_TW" and "en_US", used to pick per-language
     * coordinate names and user-name variants.
     */
    private static final String ZH_CN = Locale.SIMPLIFIED_CHINESE.toString();
	private static final String ZH_TW = Locale.TRADITIONAL_CHINESE.toString();
	private static final String EN_US = Locale.US.toString();

    /**
     * The user comes from the request context, and the time is taken once so that comment times,
     * end times and durations all share one instant.
     */
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion,
            List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos) {
        super();
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(userId);
        this.richTextMessage = null;

        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.taskCoordinateAttachmentInfos = taskCoordinateAttachmentInfos;
    }

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> attch) {
        super();
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(userId);
        this.richTextMessage = null;

        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.attch = attch;
    }

    /**
     * The userId argument replaces the request user's id, and that id is then used for the
     * participant check and every record written.
     */
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> attch,
            Long userId) {
        super();
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(this.userId);
        this.richTextMessage = null;

        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.attch = attch;
        this.userId = userId;
    }
    
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion, String richTextMessage, Map<String, Object> attch) {
        super();
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(userId);

        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.attch = attch;
        this.richTextMessage = richTextMessage;
    }

    /**
     * Replies are refused unless a wf_participant row of type coordinate exists for this task and
     * user; a missing task after that check ends the command silently.
     */
    @Override
    public Void execute(CommandContext commandContext) {
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter("taskid", "=", taskId);
        QFilter q3 = new QFilter("userid", "=", userId);
        boolean isExist = QueryServiceHelper.exists("wf_participant", new QFilter[] {q1, q2, q3});
        if (!isExist) {
            throw new KDException(new ErrorCode("wf_task_coordinatereply",
                    TaskErrorCodeEnum.USER_NOT_COORDINATE_REPLY.getDesc()), new Object[0]);
        }
        // Loaded through the task entity manager, so the command works on the entity instance held
        // by this command context.
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        if (taskEntity != null) {
            // saveData must run before dealWithMobInfo so that the comment history is written
            // before inviters are messaged and the to-do is cleared.
            saveData(commandContext, taskEntity);
            dealWithMobInfo(commandContext, taskEntity);
            
            // 触发回复的事件
            Map<String, Object> param = new HashMap<String, Object>();
            // Task listeners registered for "afterCoordReply" receive the opinion under the key
            // "opinion".
            param.put("opinion", taskCoordinateOpinion);
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                    .executeAfterTaskListeners(taskEntity, "afterCoordReply", param);
            
            // The event payload is serialized to JSON, and EventTriggerCmd is run directly within
            // the current command context rather than as a separate command.
            Map<String, Object> eventMap = new HashMap<String, Object>();
            eventMap.put("busKey", taskEntity.getBusinessKey());
            eventMap.put("billNo", taskEntity.getBillNo());
            eventMap.put("entityNum", taskEntity.getEntityNumber());
            eventMap.put("taskCoordinateOpinion", taskCoordinateOpinion);
            eventMap.put("userId", userId);
            eventMap.put("taskId", taskId);
            new EventTriggerCmd(TaskEventTypeEnum.TASK_COORNATE_REPLY_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
                    .execute(commandContext);
          
        }
        return null;
    }

    /**
     * Old records are deleted first, so a repeated reply replaces the earlier one instead of
     * adding to it. Comments are created before attachments because each attachment stores its
     * comment's id as contentId.
     */
    private void saveData(CommandContext commandContext, TaskEntity taskEntity) {
        deleteLastCoordinateRecored(commandContext);
        List<CommentEntity> commentEntities = saveHiCommentAndDeleteParticipant(commandContext, taskEntity);
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        // Writes the handling log for this task with the client the request came from and the
        // replying user.
        taskHelper.updateTaskHandleLogForTasks(commandContext, taskId, RequestContext.get().getClient(),
                userId);
        saveHiAttachment(commandContext, taskEntity, commentEntities);
        updateHiParticipant(commandContext);

        // Removes this user's coordinate rows from the rule-task relation table; the user id is
        // passed as a String.
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate",
                String.valueOf(userId));
        
        dispatchTaskCoordinateListener(taskEntity);
    }
    
    /**
     * Fires TASK_COORDINATE with the reply scene and a one-element user list holding the replier,
     * only when the engine's event dispatcher is enabled.
     */
    private void dispatchTaskCoordinateListener(TaskEntity taskEntity) {
    	ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
        	List<Long> coordinateUserIds = new ArrayList<>();
        	coordinateUserIds.add(userId);
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createCoordinateTaskEvent(ActivitiEventType.TASK_COORDINATE, 
            		taskEntity, null, coordinateUserIds, taskCoordinateOpinion, TaskCoordinateScene.TASKCOORDINATEREPLY));
        }
    }

    /**
     * Clears what a previous reply by this user on this task left behind, so only the newest
     * reply's records remain.
     */
    private void deleteLastCoordinateRecored(CommandContext commandContext) {
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter("taskid", "=", taskId);
        QFilter q3 = new QFilter("userid", "=", userId);
        // q4 is applied only to historic identity links. Closed participation rows are removed,
        // and the open one is kept for updateHiParticipant to close. Example: invited twice, the
        // first row (ended) is deleted and the second (open) is later stamped with currentDate.
        QFilter q4 = new QFilter("endtime", "is not null", "");
        // Comments and attachments are deleted regardless of end time, since the filter set here
        // lacks q4.
        commandContext.getCommentEntityManager().deleteByFilters(new QFilter[] {q2, q3, q1});
        commandContext.getHistoricAttachmentEntityManager().deleteByFilters(new QFilter[] {q2, q3, q1});
        commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[] {q2, q3, q1, q4});
    }

    /**
     * 记录评论日志，并删除协办人
     * 
     * @return 返回保存的意见对象
     */
    private List<CommentEntity> saveHiCommentAndDeleteParticipant(CommandContext commandContext, TaskEntity taskEntity) {
        // Stays null when no runtime link is found, and saveHiAttachment then skips attachments
        // entirely.
        List<CommentEntity> commentEntities = null;
        // One comment is written per matching runtime link. A user invited on the same task by two
        // owners gets two comments, each carrying that inviter's owner id, invite opinion and
        // visibility.
        List<IdentityLinkEntity> identityLinkEntities = new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId,
                "coordinate").execute(Context.getCommandContext());
        if (null != identityLinkEntities && !identityLinkEntities.isEmpty()) {
            commentEntities = new ArrayList<>(identityLinkEntities.size());
            CommentEntity entity = null;
            // The activity name is resolved once from the process model's multi-language value,
            // with the task name passed as the fallback argument.
            String multiKey = BpmnModelUtil.getActivityNameMultiKey(taskEntity.getTaskDefinitionKey());
            ILocaleString activityName = BpmnModelUtil.getMultiLangFieldValue(taskEntity.getProcessInstanceId(), multiKey,
                    String.valueOf(taskEntity.getName()));
            CommentEntityManager entityManager = commandContext.getCommentEntityManager();
            IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
            for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
                entity = entityManager.create();
                entity.setType("coordinate");
                entity.setTime(currentDate);
                entity.setUserId(userId);
                entity.setTaskId(taskId);
                entity.setProcessInstanceId(taskEntity.getProcessInstanceId());
                entity.setActivityId(taskEntity.getTaskDefinitionKey());
                // The group id is the link's parent task id when present, otherwise this task's
                // id; for example a link with parent task 500 on task 700 gets group "500".
                entity.setGroupId((identityLinkEntity.getParenttaskid() != null ? identityLinkEntity.getParenttaskid().toString() : taskId.toString()));
                entity.setBusinessKey(taskEntity.getBusinessKey());
                entity.setEntityNumber(taskEntity.getEntityNumber());
                entity.setIsPublic(identityLinkEntity.getIsPublic());
                entity.setMessage(taskCoordinateOpinion);
                
                if(WfUtils.isNotEmpty(richTextMessage)) {
                    entity.setRichTextMessage(richTextMessage);
                }

                entity.setCoordInviteOpinion(identityLinkEntity.getTransferOpinion());
                // The assignee is set only when a non-empty user name was found, so a missing name
                // leaves it unset instead of blank.
                if (userName != null && !WfUtils.isEmpty(userName.toString())) {
                    entity.setAssignee(userName);
                }
                ILocaleString userNameFormate = identityLinkEntity.getUserNameFormatter();
                entity.setUserNameFormatter(userNameFormate);
                entity.setOwnerId(identityLinkEntity.getOwnerId());
                entity.setActivityName(activityName);
                // The step is calculated inside the loop for each comment from the process
                // instance's comment history.
                entity.setStep(commandContext.getCommentEntityManager().calculateStep(taskEntity.getProcessInstanceId()));
                if(WfUtils.isNotEmpty(identityLinkEntity.getCurrentSubject())) {
                    entity.setCurrentSubject(identityLinkEntity.getCurrentSubject());
                }
                entity.setTerminalWay(RequestContext.get().getClient());

                // The comment is inserted before the operation log is recorded from it. Its
                // invitation link is deleted only after the comment exists, so each reply record
                // keeps the data copied from the link.
                entityManager.insert(entity);
                ILocaleString note = WfUtils.getPromptWordLocaleString("协办回复", "TaskCoordinateReplyCmd_2", "bos-wf-engine");
                WfOperationLogUtil.recordOperationLogFromComment(commandContext, entity, note, null);
                commentEntities.add(entity);
                identityLinkEntityManager.delete(identityLinkEntity);
            }
        }
        return commentEntities;
    }

    private void saveHiAttachment(CommandContext commandContext, TaskEntity taskEntity,
            List<CommentEntity> commentEntities) {
        // Nothing is written unless at least one comment exists and isAttachmentInfosOrAttchEmpty
        // returns true, which it does when the list or the map has content.
        if (null != commentEntities && !commentEntities.isEmpty() && isAttachmentInfosOrAttchEmpty()) {
            HistoricAttachmentEntityManager entityManager = commandContext.getHistoricAttachmentEntityManager();
            HistoricAttachmentEntity entity = null;
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            // Each comment gets its own copy of every attachment: 2 comments with 3 files produce
            // 6 rows, each pointing to its comment through contentId.
            for (CommentEntity commentEntity : commentEntities) {
                if (WfUtils.isNotEmptyForCollection(taskCoordinateAttachmentInfos)) {
                    for (HistoricAttachmentEntity attachmentInfo : taskCoordinateAttachmentInfos) {
                        entity = entityManager.create();
                        entity.setUserId(userId);
                        entity.setName(attachmentInfo.getName());
                        entity.setTaskId(taskEntity.getId());
                        entity.setProcessInstanceId(taskEntity.getProcessInstanceId());
                        entity.setUrlId(attachmentInfo.getUrlId());
                        entity.setContentId(commentEntity.getId());
                        entity.setType("coordinate");
                        entityManager.insert(entity);
                    }
                } else if (WfUtils.isNotEmptyForMap(attch)) {
                    taskHelper.addHiAttachment(commentEntity, attch);
                }
            }
        }
    }

    /**
     * True when the attachment list is non-empty or the attch map has content.
     */
    private boolean isAttachmentInfosOrAttchEmpty() {
        return (null != taskCoordinateAttachmentInfos && !taskCoordinateAttachmentInfos.isEmpty())
                || WfUtils.isNotEmptyForMap(attch);
    }

    /**
     * 更新hi协办人，更新结束时间
     */
    private void updateHiParticipant(CommandContext commandContext) {
        // Closes every historic coordinate link of this user on this task. Duration is currentDate
        // minus the create date in milliseconds; for example, a link created 5 minutes before the
        // reply gets 300000.
        HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
        List<HistoricIdentityLinkEntity> entities = manager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, userId,
                "coordinate");
        for (HistoricIdentityLinkEntity entity : entities) {
            entity.setEndTime(currentDate);
            entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
            manager.update(entity);
        }
    }
    
    /**
     * The reminder goes to inviters first, then the replier's coordinate to-do is removed.
     */
    private void dealWithMobInfo(CommandContext commandContext, TaskEntity taskEntity) {
        sendTextMessage(commandContext, taskEntity.getBillNo(), taskEntity.getProcessInstanceId(),
                taskEntity.getTaskDefinitionKey());
        deleteToDo(commandContext);
    }

    /**
     * 发送提醒消息
     * 
     * @param billNo 单据编号
     * @param proInstId 流程实例id
     * @param actId 节点标识
     */
    private void sendTextMessage(CommandContext commandContext, String billNo, Long proInstId, String actId) {
        // 系统参数配置为不需要发协办回复提醒
        if (!WfConfigurationUtil.needCoordinateReplyMsg()) {
            // A system setting can switch off reply reminders; the to-do cleanup in
            // dealWithMobInfo still runs.
            return;
        }
        // The recipients are the owner ids of this user's runtime coordinate links, that is, the
        // users who sent the invitations.
        List<Long> ownerIds = getOwnerIds(commandContext);
        // No message goes out when there are no owners, or when the only owner is the administrator.
        if (!ownerIds.isEmpty() && !(ownerIds.size() == 1 && ownerIds.get(0) == WfConstanst.ADMIN.longValue())) {
            // The task is read from the business-data cache only for its entity name; a missing
            // task aborts with WFTaskException.
            DynamicObject taskObject = BusinessDataServiceHelper.loadSingleFromCache(taskId, "wf_task");
            if (taskObject == null) {
                throw new WFTaskException(WFErrorCode.taskNotExist());
            }
            ILocaleString billName = (ILocaleString) taskObject.get("entityname");

            // The title format takes the coordinate name for the language as %1$s and the bill's
            // entity name in that language as %2$s. Each language is formatted separately and then
            // combined into one multi-language value.
            ILocaleString titleValue = WfUtils.getPromptWordLocaleString("%1$s完成：%2$s", "TaskCoordinateReplyCmd_6", "bos-wf-engine");
            String zhCN = String.format(titleValue.getLocaleValue_zh_CN(),
                            WfConfigurationUtil.getCoordinateNameByLanguage(ZH_CN),
                            billName.getLocaleValue_zh_CN());
            String zhTW = String.format(titleValue.getLocaleValue_zh_TW(),
                            WfConfigurationUtil.getCoordinateNameByLanguage(ZH_TW),
                            billName.getLocaleValue_zh_TW());
            String enUS = String.format(titleValue.getLocaleValue_en(),
                            WfConfigurationUtil.getCoordinateNameByLanguage(EN_US),
                            billName.getLocaleValue_en());
            ILocaleString title = WfUtils.getMultiLangValue(zhCN, zhTW, enUS);

            // The body arguments are the coordinate name, the bill number, the replier's name and
            // the coordinate name again.
            ILocaleString localeValue = WfUtils.getPromptWordLocaleString("您邀请%1$s的单据：%2$s，已被%3$s%4$s完成。",
                    "TaskCoordinateReplyCmd_4", "bos-wf-engine");
            String zhCNMsg = String.format(localeValue.getLocaleValue_zh_CN(),
                            WfConfigurationUtil.getCoordinateNameByLanguage(ZH_CN),
                            billNo, userName.get(ZH_CN),
                            WfConfigurationUtil.getCoordinateNameByLanguage(ZH_CN));
            // The traditional Chinese and English texts fall back to the zh_CN user name when the
            // replier has no name in that language.
            String zhTWMsg = String.format(localeValue.getLocaleValue_zh_TW(),
                            WfConfigurationUtil.getCoordinateNameByLanguage(ZH_TW),
                            billNo, WfUtils.isEmpty(userName.get(ZH_TW)) ? userName.get(ZH_CN) : userName.get(ZH_TW),
                            WfConfigurationUtil.getCoordinateNameByLanguage(ZH_TW));
            String enUSMsg = String.format(localeValue.getLocaleValue_en(),
                            WfConfigurationUtil.getCoordinateNameByLanguage(EN_US),
                            billNo,  WfUtils.isEmpty(userName.get(EN_US)) ? userName.get(ZH_CN) : userName.get(EN_US),
                            WfConfigurationUtil.getCoordinateNameByLanguage(EN_US));

            // The message context is keyed by task, while the message info comes from the process
            // instance and activity so templates can resolve node settings.
            MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
            MessageInfo info = MessageServiceUtil.buildMessageInfo(proInstId, actId);
            info.setMessageTitle(title);
            info.setMessageContent(WfUtils.getMultiLangValue(zhCNMsg, zhTWMsg, enUSMsg));
            info.setUserIds(ownerIds);
            // 创建者打开消息时该单据的地址
            String contentUrl = getContentUrl(commandContext, taskId);
            info.setContentUrl(contentUrl);
            info.setMobContentUrl(contentUrl);
            info.setBizDataId(taskId);
            info.setTplScene(MessageTypeEnum.COORDINATEREPLY.getNumber());

            // 存系统参数，用于IM消息中主题
            LocaleString subject = getCoordinateSubject(commandContext);
            if (WfUtils.isNotEmpty(subject)) {
                info.putParam("parsesubject", SerializationUtils.toJsonString(subject));
            }

            commandContext.getMessageService().sendMessage(ctx, info);
        }
    }
    
    /**
     * Only the first runtime link's subject is used; it returns null when the user has no
     * coordinate link on this task.
     */
    private LocaleString getCoordinateSubject(CommandContext commandContext) {
        // 获取当前节点的协办流程主题
        List<IdentityLinkEntity> entities = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, "coordinate");
        if (entities != null && !entities.isEmpty()) {
            return WfMultiLangUtils.changeILocaleStringToLocaleString(entities.get(0).getCurrentSubject());
        }
        return null;
    }
    
    /**
     * 获取该当前单据的URL
     */
    private String getContentUrl(CommandContext commandContext, Long taskId) {
        // Builds the link from the task's PC and mobile processing pages, their JSON-serialized
        // captions and the historic activity id found for the task.
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        String formId = task.getProcessingPage();
        String mobileFormId = task.getProcessingMobilePage();
        String pCaption = SerializationUtils.toJsonString(MessageServiceUtil.getPCCaptionLocale(task));
        String mCaption = SerializationUtils.toJsonString(MessageServiceUtil.getMBCaptionLocale(task));
        // 根据任务找到对应的流程图节点id
        Long activityId = commandContext.getHistoricActivityInstanceEntityManager().findActivityIdByTask(taskId);
        return MessageServiceUtil.buildWebPageUrl(formId, mobileFormId, activityId, task.getBusinessKey(),
                Boolean.FALSE, pCaption, mCaption);

    }

    /**
     * 获取协办人Id列表
     */
    private List<Long> getOwnerIds(CommandContext commandContext) {
        // Returns an empty list rather than null when no link exists, which the isEmpty check in
        // sendTextMessage relies on.
        List<Long> userIds = new ArrayList<Long>();
        List<IdentityLinkEntity> entities = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, "coordinate");
        if (null != entities && !entities.isEmpty()) {
            for (IdentityLinkEntity entity : entities) {
                userIds.add(entity.getOwnerId());
            }
        }
        return userIds;
    }

    /**
     * Only the replier's own coordinate to-do on this task is handed to the message service for
     * cleanup.
     */
    private void deleteToDo(CommandContext commandContext) {
        List<Long> userIds = new ArrayList<Long>();
        userIds.add(userId);
        commandContext.getMessageService().dealCoordinateRecordToDo(taskId, userIds);
    }

}
