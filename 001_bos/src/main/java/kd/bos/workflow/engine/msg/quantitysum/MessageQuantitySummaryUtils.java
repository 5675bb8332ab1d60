/*
 * Keeps per-user count summaries (to-handle, handled, delegate, transfer, custom folder, apply and
 * message counts) in step with workflow task and message events. Each public method handles one
 * kind of event. It asks the quantity summary service from MessageServiceUtil to gather
 * QuantitySummaryInfo deltas for the affected users, each signed by QuantitySummary.PLUS or MINUS,
 * and collects them into one list. Most methods then apply that list in a single
 * updateQuantitySummary call. The message path builds its deltas locally, merging repeated user
 * and bill type pairs, and methods that read Context.getCommandContext() must run inside an active
 * workflow command.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.QuantitySummaryInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.DelegateTaskEvent;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

/**
 * Holds only static helpers with no instance state. The single mutable piece is the shared logger,
 * and the string constants are map keys and scene names used by callers and by the methods below.
 */
public class MessageQuantitySummaryUtils {

    private static Log logger = LogFactory.getLog(MessageQuantitySummaryUtils.class);

    /**
     * These values are looked up as map keys or compared as scene names. TASKHANDLELOGENTITY and
     * ORIGINUSERS key the transfer parameter map, OWNERID and WITHDRAWERID key the withdraw map,
     * ADDSIGNINFO keys event params, and the task scene names are matched in
     * updateTaskQuantitySummaryWhenDelegate. Changing a value changes which entry or scene it
     * matches.
     */
    public static final String TASKHANDLELOGENTITY = "taskHandleLongEntity";
    public static final String ORIGINUSERS = "originUsers";
    public static final String ISADMINFORWARD = "isAdminForward";
    public static final String OWNERID = "ownerId";
    public static final String WITHDRAWERID = "withdrawerId";
    public static final String TASKTRUSTEEANDDELEGATE = "taskTrusteeAndDelegate";
    public static final String TRIGGERSCENE = "triggerScene";
    public static final String TASKENTITY = "TaskEntity";
    public static final String DELEGATEIDENTITYS = "delegateIdentitys";
    public static final String REASION = "reasion";
    public static final String AUTOAUDITTASK = "expireAutoAuditTask";
    public static final String TRANSFERTASK = "transferTask";
    public static final String COORDINATETASK = "coordinateTask";
    public static final String ADDSIGNTASK = "addsignTask";
    public static final String ADDSIGNINFO = "addSignInfo";
    public static final String RECOVERTASK = "recoverTask";
    public static final String RECOVERTRANSFERTASK = "recoverTransferTask";
    /**
     * Field names read from message receiver records in updateMessageQuantitySummaryWhenDeal.
     */
    private static final String MESSAGEID = "messageid";
    private static final String READSTATE = "readstate";
    private static final String RECEIVERID = "receiverid";
    /**
     * Trigger scenes accepted by updateMessageQuantitySummaryWhenDeal. Any other scene still loads
     * the message types but returns an empty list and applies nothing.
     */
    public static final String SETREADSTATE = "setReadState";
    public static final String DELETEMESAGE = "deleteMessge";

    /**
     * End type that updateCustomTaskFolderQuantitySummary compares against to skip a task.
     */
    public static final String MOBILE = "mobile";

    /**
     * Applies one batch of deltas. A null service falls back to the one from MessageServiceUtil,
     * which is how updateTaskQuantitySummaryWhenDelegate calls it.
     */
    private static void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos,
                                              MessageQuantitySummaryServcie service) {
        if (service == null) {
            service = MessageServiceUtil.getMessageQuantitySummaryService();
        }
        service.updateQuantitySummary(quantitySummaryInfos);
    }

    /** 消息入库之后更新消息摘要 */
    public static void updateMessageQuantitySummaryWhenSave(MessageInfo messageInfo, List<Long> userIds) {
        // The same service both gathers and applies. It turns the receiver ids and the message's
        // type into PLUS deltas, and the whole list is applied at once. Duplicates or an empty
        // userIds list are passed through unfiltered.
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<QuantitySummaryInfo> quantitySummaryInfos =
            service.gatherQuantitySummaryOfMessage(userIds, messageInfo.getType(), QuantitySummary.PLUS);
        service.updateQuantitySummary(quantitySummaryInfos);
    }

    /**
     * 处理消息时更新消息摘要
     * 
     * @param msgReceivers
     * @param messageObjects
     * @param setState 目标状态
     * @param triggerScene 触发场景，setReadState, deleteMessge
     * @return
     */
    public static List<QuantitySummaryInfo> updateMessageQuantitySummaryWhenDeal(DynamicObject[] msgReceivers,
        DynamicObject[] messageObjects, String setState, String triggerScene) {
        // Nothing can be counted without receiver rows. The returned empty list is immutable, so
        // callers must not add to it.
        if (msgReceivers == null || msgReceivers.length == 0) {
            return Collections.emptyList();
        }
        // Holds at most one entry per user and bill type pair, because wrapQuantitySummaryInfos
        // merges repeats instead of appending them.
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        // 设置已读时，根据接收记录重新加载消息对象
        if (SETREADSTATE.equals(triggerScene)) {
            // For set-read, the caller's messageObjects argument is replaced. The messages are
            // reloaded by the receivers' message ids, reading only id and type, so only those two
            // fields are available below.
            List<Long> messageIds = new ArrayList<>(msgReceivers.length);
            for (DynamicObject msgReceiver : msgReceivers) {
                messageIds.add(msgReceiver.getLong(MESSAGEID));
            }
            messageObjects =
                BusinessDataServiceHelper.load("wf_msg_message", "id, type", new QFilter[] {new QFilter("ID", "in", messageIds)});
        }

        // Loads every message type with a null filter. The mapping loop then scans all types for
        // each message.
        DynamicObject[] types = BusinessDataServiceHelper.load("msg_type", "id, number", null);

        // 查询消息对应的消息类型
        Map<Long, String> msgIdMappingType = new HashMap<>();
        // Maps each message id to its type number. When no type row matches, the raw type id as a
        // string is used instead; for example, a message whose type is 42 with no type row 42 maps
        // to "42". Every message in messageObjects therefore ends up with some entry.
        for (DynamicObject message : messageObjects) {
            Long messageId = message.getLong("id");
            Long typeId = message.getLong("type");
            for (DynamicObject type : types) {
                if (typeId == type.getLong("id")) {
                    msgIdMappingType.put(messageId, type.getString("number"));
                    break;
                }
            }
            if (!msgIdMappingType.containsKey(messageId)) {
                msgIdMappingType.put(messageId, String.valueOf(typeId));
            }
        }
        // The set-read branch skips receivers already in the target state (compared
        // case-insensitively). Re-marking a read message as read therefore changes no count.
        if (triggerScene.equals(SETREADSTATE)) {
            for (DynamicObject msgReceiver : msgReceivers) {
                if (msgReceiver.getString(READSTATE).equalsIgnoreCase(setState)) {
                    continue;
                }
                String billType = msgIdMappingType.get(msgReceiver.getLong(MESSAGEID));

                // Receivers whose message id got no mapped type, for instance because the reload
                // did not return that message, produce no delta.
                if (WfUtils.isEmpty(billType)) {
                    continue;
                }
                // A target state of exactly "read" yields MINUS; any other target state yields
                // PLUS. Example: two unread rows for user 5 on type X with setState "read" merge
                // into one entry whose count is twice MINUS's value.
                QuantitySummary qs = setState.equals("read") ? QuantitySummary.MINUS : QuantitySummary.PLUS;
                Long userId = msgReceiver.getLong(RECEIVERID);
                wrapQuantitySummaryInfos(userId, billType, qs, quantitySummaryInfos);
            }
        } else if (triggerScene.equals(DELETEMESAGE)) {
            for (DynamicObject msgReceiver : msgReceivers) {
                String readState = msgReceiver.getString(READSTATE);
                if (WfUtils.isNotEmpty(readState) && "unread".equals(readState)) {
                    Long userId = msgReceiver.getLong(RECEIVERID);
                    String billType = msgIdMappingType.get(msgReceiver.getLong(MESSAGEID));
                    wrapQuantitySummaryInfos(userId, billType, QuantitySummary.MINUS, quantitySummaryInfos);
                }
            }
            // This branch applies the deltas itself before returning them, while the set-read
            // branch only returns them. A caller that also applied the returned list after a
            // delete would count it twice.
            MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
            service.updateQuantitySummary(quantitySummaryInfos);
        }
        return quantitySummaryInfos;
    }

    /**
     * Merges one delta into the list. If an entry with the same user and bill type exists, its
     * count grows by qs.getValue(); otherwise a new entry is appended with the fixed second
     * argument "msg" and qs.getValue() as the count. Example: an existing entry at 3 that receives
     * a PLUS delta becomes 3 plus PLUS's value. The scan is linear in the number of distinct
     * pairs.
     */
    private static void wrapQuantitySummaryInfos(Long userId, String billType, QuantitySummary qs,
        List<QuantitySummaryInfo> quantitySummaryInfos) {
        boolean isExitList = Boolean.FALSE;
        for (QuantitySummaryInfo qsInfo : quantitySummaryInfos) {
            if (userId.equals(qsInfo.getUserId()) && billType.equals(qsInfo.getBillType())) {
                int newCount = qsInfo.getQuantitysum() + qs.getValue();
                qsInfo.setQuantitysum(newCount);
                isExitList = Boolean.TRUE;
                break;
            }
        }
        if (!isExitList) {
            QuantitySummaryInfo qsInfo =
                new QuantitySummaryInfo(userId, "msg", billType, qs.getValue());
            quantitySummaryInfos.add(qsInfo);
        }
    }

    /**
     * 流程任务生成更新待办、委托(流程流转或者退回引起的任务创建)
     * 
     * @param taskEntity
     */
    public static void updateTaskQuantitySummaryWhenAssign(TaskEntity taskEntity) {
        // Runs when a task is created. Raises the to-handle and delegate counts with a null user
        // list, which leaves the choice of users to the service based on the task itself.
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, null));
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfDelegate(taskEntity, QuantitySummary.PLUS, null));
        
        service.updateQuantitySummary(quantitySummaryInfos);
        // Logged after the update is applied, so the log shows what was actually sent.
        logger.info(String.format("msgqs_task_assign_update, qsInfos[%s]", quantitySummaryInfos.toString()));
    }

    public static void updateTaskQuantitySummaryWhenDeal(TaskEntity taskEntity, ActivitiEventType activtiEventType) {
        // Top-level tasks of this category change no count here. Its subtasks, which carry a
        // parent task id, fall through and are counted normally.
        if ("YunzhijiaTask".equalsIgnoreCase(taskEntity.getCategory())
            && taskEntity.getParentTaskId() == null) {
            // 云之家任务，需要特殊处理；
            logger.info(String.format("stop fresh qs %s", taskEntity.getCategory()));
            return;
        }
        logger.info(String.format("wrap qs info %s, %s", taskEntity.getId(), activtiEventType.getName()));
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // Two transient flags read from the task choose the delta set, and softTaskComplete is
        // checked first, so it wins when both are set. With softTaskComplete, the task leaves the
        // to-handle, delegate, transfer and custom folder counts but no handled entry is added.
        // With updateQuantitySummaryDone, only the handled count rises. With neither flag, all
        // five change together. A missing flag counts as false.
        Object updateQSDone = taskEntity.getTransientVariable("updateQuantitySummaryDone");
        Object softTaskComplete = taskEntity.getTransientVariable("softTaskComplete");
        if (softTaskComplete != null && (boolean)softTaskComplete) {
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, null));
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfDelegate(taskEntity, QuantitySummary.MINUS, null));
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTransfer(taskEntity, QuantitySummary.MINUS, null));
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfCustomFile(taskEntity, QuantitySummary.MINUS, null));
        } else if (updateQSDone != null && (boolean)updateQSDone) {
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfHandle(taskEntity, QuantitySummary.PLUS, null));
        } else {
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfHandle(taskEntity, QuantitySummary.PLUS, null));
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, null));
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfDelegate(taskEntity, QuantitySummary.MINUS, null));
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTransfer(taskEntity, QuantitySummary.MINUS, null));
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfCustomFile(taskEntity, QuantitySummary.MINUS, null));
        }
        // The service fetched above is passed on, so no second lookup happens.
        updateQuantitySummary(quantitySummaryInfos, service);
        logger.info(String.format("msgqs_task_delete, taskId[%s], billType[%s], scene[%s], qsInfos[%s]",
            taskEntity.getId(), taskEntity.getBillType(), activtiEventType.name(), quantitySummaryInfos));
    }

    /**
     * 会签更新待办、委托
     * 
     * @param taskEntity
     * @param coordinateInitiatorIds
     * @param coordinateUserIds
     * @param coordinateTransferIds
     * @param coordinateScene
     */
    public static void updateTaskQuantitySummaryWhenCoordinate(TaskEntity taskEntity,
        List<Long> coordinateInitiatorIds, List<Long> coordinateUserIds, List<Long> coordinateTransferIds,
        TaskCoordinateScene coordinateScene) {
        // A null task leaves every count unchanged.
        if (taskEntity == null) {
            return;
        }
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        // Users collected across the scenes whose custom folder count drops at the end. A scene
        // that adds no one still reaches the final gather with an empty list, not the null used by
        // other methods.
        List<Long> customFolderUserIds = new ArrayList<>();// 需要生成自定义文件夹待办的用户列表
        if (TaskCoordinateScene.TASKCOORDINATEREQUEST == coordinateScene) {
            // 其他会签人 待办 -1
            if (coordinateInitiatorIds != null && !coordinateInitiatorIds.isEmpty()) {
                List<Long> ortherUserIds = new ArrayList<>();

                // Only participant identity links whose user is not an initiator lose a to-handle
                // entry. Links of any other type are ignored, and a user with several participant
                // links is passed once per link.
                for (IdentityLinkEntity identityLinkEntity : taskEntity.getIdentityLinks()) {
                    if (!(coordinateInitiatorIds.contains(identityLinkEntity.getUserId()))
                        && "participant".equals(identityLinkEntity.getType())) {
                        ortherUserIds.add(identityLinkEntity.getUserId());
                    }
                }
                quantitySummaryInfos
                    .addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, ortherUserIds));
                customFolderUserIds.addAll(ortherUserIds);
            }
            // 会签人 待办 +1
            quantitySummaryInfos.addAll(
                service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, coordinateUserIds));

        } else if (TaskCoordinateScene.TASKCOORDINATEREPLY == coordinateScene) {
            // 回复会签
            // 会签人 待办 -1
            quantitySummaryInfos.addAll(
                service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, coordinateUserIds));

            // 处理人 待处理 +1
            QFilter f1 = new QFilter("type", "=", "coordinate");
            // The reply counts as a communication when a comment of type coordinate exists on this
            // task from any of the replying users, matched with an in filter over
            // coordinateUserIds.
            QFilter f2 = new QFilter("taskid", "=", taskEntity.getId());
            QFilter f3 = new QFilter("userid", "in", coordinateUserIds);
            boolean exist = Context.getCommandContext().getCommentEntityManager().exist(new QFilter[] {f1, f2, f3});
            // For a communication, no handled count is added and those users are not added to the
            // custom folder list.
            if (!exist) {// 不是沟通
                quantitySummaryInfos.addAll(
                    service.gatherQuantitySummaryOfHandle(taskEntity, QuantitySummary.PLUS, coordinateUserIds));
                customFolderUserIds.addAll(coordinateUserIds);
            }
        } else if (TaskCoordinateScene.TASKCOORDINATEWITHDRAW == coordinateScene) {
            // 撤回回复会签
            // 会签人 待办 +1
            quantitySummaryInfos.addAll(
                service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, coordinateUserIds));
            // 处理人 待处理 -1
            quantitySummaryInfos.addAll(
                service.gatherQuantitySummaryOfHandle(taskEntity, QuantitySummary.MINUS, coordinateUserIds));
        } else if (TaskCoordinateScene.TASKCOORDINATETRANFER == coordinateScene) {
            // 会签转移
            // 转移人 待办 +1
            quantitySummaryInfos.addAll(
                service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, coordinateTransferIds));

            // 之前的会签人 待办 -1
            quantitySummaryInfos.addAll(
                service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, coordinateUserIds));

            // Batch transfers flagged with this transient variable skip the transfer count
            // increase. A missing flag counts as false, so the increase happens by default.
            Object isWorksBatchTransfer = taskEntity.getTransientVariable("isWorksBatchTransfer");
            if (isWorksBatchTransfer == null || !((boolean)isWorksBatchTransfer)) {
                logger.info(String.format("msgqs_task_coordinatetransfer, taskId[%s] isWorksBatchTransfer[%s]",
                    taskEntity.getId(), isWorksBatchTransfer));
                // 转移人 委托数 +1
                quantitySummaryInfos.addAll(
                    service.gatherQuantitySummaryOfTransfer(taskEntity, QuantitySummary.PLUS, coordinateUserIds));
            }

            // The previous countersign users also lose their custom folder entries in the final
            // gather.
            customFolderUserIds.addAll(coordinateUserIds);
        } else if (TaskCoordinateScene.TASKCOORDINATETRANFERWITHDRAW == coordinateScene) {
            // 撤回会签转移

            // 转移人 待办 -1
            quantitySummaryInfos.addAll(
                service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, coordinateTransferIds));
            // 转移后的会签人 待办 +1

            quantitySummaryInfos.addAll(
                service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, coordinateUserIds));

            // 转移人 委托 -1
            quantitySummaryInfos.addAll(
                service.gatherQuantitySummaryOfTransfer(taskEntity, QuantitySummary.MINUS, coordinateUserIds));

            // On withdrawing a transfer, the custom folder count drops for the transfer targets,
            // whereas the transfer scene dropped it for the previous countersign users.
            customFolderUserIds.addAll(coordinateTransferIds);
        }
        // Reached for every scene. An unmatched scene arrives here with an empty delta list and an
        // empty folder list.
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfCustomFile(taskEntity, QuantitySummary.MINUS, customFolderUserIds));
        updateQuantitySummary(quantitySummaryInfos, service);
    }

    /**
     * 转审时更新待办、委托及自定义文件夹数
     * 
     * @param entity 转审日志实体，或包含转审日志实体的参数
     * @param taskEntity
     */
    public static void updateTaskQuantitySummaryWhenTransfer(Object entity, TaskEntity taskEntity) {
        // entity is either the handle log itself or a map holding it under TASKHANDLELOGENTITY.
        // The admin-forward branch below casts entity to a map again to read ORIGINUSERS, so an
        // admin-forward log must arrive in the map form.
        TaskHandleLogEntity logEntity = null;
        if (entity instanceof TaskHandleLogEntity) {// 转审中我的待办-转审
            logEntity = (TaskHandleLogEntity)entity;
        } else {// 流程处理-流程处理
            Map<String, Object> params = (Map<String, Object>)entity;
            logEntity = (TaskHandleLogEntity)params.get(TASKHANDLELOGENTITY);
        }
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<Long> customFolderUserIds = new ArrayList<>();// 需要生成自定义文件夹待办的用户列表；
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();

        // Ordinary transfer: the new assignee gains a to-handle entry. The owner loses one only
        // when a displayed identity link on the task belongs to the owner, and the owner gains a
        // transfer entry in every case.
        if (!logEntity.getIsadminforward()) {
            List<Long> assigneeIds = new ArrayList<>();
            assigneeIds.add(logEntity.getAssigneeid());
            // 转审人 待办 +1
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, assigneeIds));

            // 转催人 待办 -1
            List<Long> ownerTaskIds = new ArrayList<>();
            // The loop stops at the first displayed link of the owner, so the owner is listed at
            // most once however many links match.
            for (IdentityLinkEntity identityLinkEntity : identityLinks) {
                // owner 所在的身份关系
                if (identityLinkEntity.isDisplay() && identityLinkEntity.getUserId().equals(logEntity.getOwnerId())) {
                    ownerTaskIds.add(logEntity.getOwnerId());
                    break;
                }
            }
            if (!ownerTaskIds.isEmpty()) {
                quantitySummaryInfos
                    .addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, ownerTaskIds));
                customFolderUserIds.addAll(ownerTaskIds);
            }

            // 转审人 委托数 +1
            List<Long> ownerTransferIds = new ArrayList<>();
            ownerTransferIds.add(logEntity.getOwnerId());
            quantitySummaryInfos
                .addAll(service.gatherQuantitySummaryOfTransfer(taskEntity, QuantitySummary.PLUS, ownerTransferIds));
        } else {
            // Admin forward: ORIGINUSERS is a comma-separated id string, so "11,12" becomes [11,
            // 12]. Those users lose their to-handle and custom folder entries, and the service's
            // default users for the task, chosen via a null list, gain to-handle entries. A
            // missing value skips both, and a non-numeric part throws NumberFormatException.
            Map<String, Object> params = (Map<String, Object>)entity;
            String originAssigneeIds = (String)params.get(ORIGINUSERS);
            if (originAssigneeIds != null) {
                List<Long> originalParticipantIds = new ArrayList<>(originAssigneeIds.split(",").length);
                for (String oaId : originAssigneeIds.split(",")) {
                    originalParticipantIds.add(Long.parseLong(oaId));
                }
                // 原流程参与人 待办 -1
                quantitySummaryInfos.addAll(
                    service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, originalParticipantIds));

                // 当前的流程参与人 待办 +1
                quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, null));
                customFolderUserIds.addAll(originalParticipantIds);
            }
        }
        // 其它会签人 待办 -1
        if (CollectionUtil.isNotEmpty(identityLinks)) {
            // Runs after either branch. Users on coordinate identity links lose a to-handle entry,
            // and each user is listed once even with several coordinate links.
            List<Long> coordinateUserIds = new ArrayList<>(identityLinks.size());
            for (IdentityLinkEntity identityLink : identityLinks) {
                Long userId = identityLink.getUserId();
                Long coordinateOwnerId = identityLink.getOwnerId();
                // userid不做重复处理
                if ("coordinate".equals(identityLink.getType()) && !coordinateUserIds.contains(userId)
                    && !(coordinateOwnerId == 1)) {// ownerId = 1 的会签身份不更新
                    coordinateUserIds.add(userId);
                }
            }
            if (!coordinateUserIds.isEmpty()) {
                quantitySummaryInfos
                    .addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, coordinateUserIds));
            }
        }

        // 自定义文件夹
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfCustomFile(taskEntity, QuantitySummary.MINUS, customFolderUserIds));

        logger.info(String.format("msgqs_task_transfer_update, qsInfos[%s]", quantitySummaryInfos.toString()));
        updateQuantitySummary(quantitySummaryInfos, service);
    }

    public static void updateTaskQuantitySummaryWhenTransferWithdraw(Map<String, Long> params) {
        // Needs an active command context. params supplies taskId, ownerId and withdrawerId, and a
        // task id that no longer resolves changes nothing.
        CommandContext commandContext = Context.getCommandContext();
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(params.get("taskId"));
        if (taskEntity != null) {
            List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
            MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();

            // 被转审人 待办 -1
            List<Long> ownerIds = new ArrayList<>();
            ownerIds.add(params.get(OWNERID));
            // 转审人 待办 +1
            List<Long> withdrawerIds = new ArrayList<>();
            withdrawerIds.add(params.get(WITHDRAWERID));

            // The owner loses the to-handle entry and the withdrawer regains it. The withdrawer's
            // transfer count is lowered, and the owner's custom folder entry drops.
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, ownerIds));
            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, withdrawerIds));
            quantitySummaryInfos
                .addAll(service.gatherQuantitySummaryOfTransfer(taskEntity, QuantitySummary.MINUS, withdrawerIds));

            quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfCustomFile(taskEntity, QuantitySummary.MINUS, ownerIds));

            logger.info(String.format("msgqs_task_transfer_update, qsInfos[%s]", quantitySummaryInfos.toString()));
            updateQuantitySummary(quantitySummaryInfos, service);
        }
    }

    /**
     * 任务撤回恢复时，更新待办、已处理、委托、转审及自定义文件夹数
     * 
     * @param taskEntity
     */
    public static void updateTaskQuantitySummaryWhenWithdrawRestore(TaskEntity taskEntity) {
        // Reverses a completed handling. To-handle, delegate, transfer and custom folder counts
        // rise and the handled count falls, which exactly mirrors the no-flag path in
        // updateTaskQuantitySummaryWhenDeal.
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, null));
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfHandle(taskEntity, QuantitySummary.MINUS, null));
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfDelegate(taskEntity, QuantitySummary.PLUS, null));
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTransfer(taskEntity, QuantitySummary.PLUS, null));
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfCustomFile(taskEntity, QuantitySummary.PLUS, null));
        logger.info(String.format("msgqs_taskwithdraw_restore, qsInfos[%s]", quantitySummaryInfos.toString()));
        updateQuantitySummary(quantitySummaryInfos, service);
    }

    /**
     * 处理委托引发的待办状态，委托中：trustor待委托 -1；trustee待办 -1, 委托+1
     * 
     * @param delegateTaskEvent
     */
    public static void updateTaskQuantitySummaryWhenDelegate(DelegateTaskEvent delegateTaskEvent) {
        // An event without a trigger scene changes nothing. Auto-audit and unknown scenes fall to
        // the default case, leave the list empty, and still pass it to updateQuantitySummary.
        String triggerScene = delegateTaskEvent.getTriggerScene();
        if (triggerScene == null) {
            return;
        }
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        TaskEntity taskEntity = delegateTaskEvent.getTaskEntity();
        List<DelegateTaskEventProperties> eventProperties = delegateTaskEvent.getDelegateTaskEventProperties();
        // The scene picks the sign and whether trustees are gathered. Add-sign and transfer lower
        // the counts, while recover and recover-transfer raise them. Countersign lowers with
        // gathering turned off, so only delegate counts and any compensation change.
        switch (triggerScene) {
            case ADDSIGNTASK:
                // 加签-委托，多次加签会有多条
                quantitySummaryInfos =
                    wrapDelgateQuantitySummary(taskEntity, eventProperties, QuantitySummary.MINUS, Boolean.TRUE, triggerScene);
                logger.info(String.format("msgqs_task_delegate_addsign, qsInfos[%s]", quantitySummaryInfos.toString()));
                break;
            case RECOVERTASK:
                // 撤回-委托，一般只有一条
                quantitySummaryInfos =
                    wrapDelgateQuantitySummary(taskEntity, eventProperties, QuantitySummary.PLUS, Boolean.TRUE, triggerScene);
                logger.info(String.format("msgqs_task_delegate_recover, qsInfos[%s]", quantitySummaryInfos.toString()));
                break;
            case RECOVERTRANSFERTASK:
                // 取消转审
                quantitySummaryInfos =
                    wrapDelgateQuantitySummary(taskEntity, eventProperties, QuantitySummary.PLUS, Boolean.TRUE, triggerScene);
                logger.info(
                    String.format("msgqs_task_delegate_recoverTransfer, qsInfos[%s]", quantitySummaryInfos.toString()));
                break;
            case COORDINATETASK:
                // 会签 待办已经更新过了；待委托中更新
                quantitySummaryInfos =
                    wrapDelgateQuantitySummary(taskEntity, eventProperties, QuantitySummary.MINUS, Boolean.FALSE, triggerScene);
                logger.info(String.format("msgqs_task_delegate_coordinate, qsInfos[%s]", quantitySummaryInfos.toString()));
                break;
            case TRANSFERTASK:
                quantitySummaryInfos =
                    wrapDelgateQuantitySummary(taskEntity, eventProperties, QuantitySummary.MINUS, Boolean.TRUE, triggerScene);
                logger.info(String.format("msgqs_task_delegate_tranfer, qsInfos[%s]", quantitySummaryInfos.toString()));
                break;
            case AUTOAUDITTASK:
            default:
                break;
        }
        // The null service makes updateQuantitySummary fetch one from MessageServiceUtil.
        updateQuantitySummary(quantitySummaryInfos, null);
    }

    /**
     * 委托变更
     * 
     * @param taskEntity
     * @param eventProperties
     * @param qs
     * @param gatherCustomFolder 二次委托时，不再统计自定义文件夹待办的数
     * @param triggerScene
     * @return
     */
    private static List<QuantitySummaryInfo> wrapDelgateQuantitySummary(TaskEntity taskEntity,
        List<DelegateTaskEventProperties> eventProperties, QuantitySummary qs, Boolean gatherCustomFolder,
        String triggerScene) {
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        List<Long> compensateUserId = new ArrayList<>();// 取消委托时，根据配置项，部分代办任务需要补偿--trustor 待办 +1
        List<Long> customFolderUserIds = new ArrayList<>();// 需要生成自定义文件夹待办的用户列表；
        // Sized by the event count, but events of type addsignbefore are skipped below, so these
        // lists can end up shorter or empty.
        List<Long> delegateUserIds = new ArrayList<>(eventProperties.size());
        List<Long> tohandleUserIds = new ArrayList<>(eventProperties.size());
        DelegateSettingEntityManager delegateSettingEntityManager =
            Context.getCommandContext().getDelegateSettingEntityManager();
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();

        // Each remaining event adds its assignor to the delegate list. When gatherCustomFolder is
        // true, its trustee goes to the to-handle and custom folder lists. When its delegate
        // setting does not receive to-do tasks, the setting's assignor goes to the compensation
        // list.
        for (DelegateTaskEventProperties eventProperty : eventProperties) {
            // 过滤前加签事件
            Map<String, Object> params = eventProperty.getParams();
            // Events carrying add-sign info of type addsignbefore contribute nothing. Other
            // add-sign types, and events without params or without that key, go on.
            if (params != null && params.get(ADDSIGNINFO) != null) {
                AddSignInfo addSignInfo = (AddSignInfo)params.get(ADDSIGNINFO);
                if ("addsignbefore".equals(addSignInfo.getAddSignType())) {
                    continue;
                }
            }

            Long delegateId = eventProperty.getDelegateId();
            // Each event's delegate id must resolve to a setting, because its fields are read
            // without a null check. The lookup runs once per event, even when ids repeat.
            DelegateSettingEntity delegateSettingEntity = delegateSettingEntityManager.findById(delegateId);
            Boolean receiveTodoTask = delegateSettingEntity.isReceiveTodoTask();

            // 不接收原待办任务时，需要给用户补偿待办
            if (!receiveTodoTask) {
                compensateUserId.add(delegateSettingEntity.getAssignorId());
            }
            delegateUserIds.add(eventProperty.getAssignorId());

            if (gatherCustomFolder) {
                // 加签、转审、正常处理任务等任务更新场景：根据任务、处理人两个条件查询自定义文件夹关系；
                tohandleUserIds.add(eventProperty.getTrusteeId());
                customFolderUserIds.add(eventProperty.getTrusteeId());
            }
        }

        // 受托人 待办
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, qs, tohandleUserIds));
        // 委托人 待委托
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfDelegate(taskEntity, qs, delegateUserIds));
        // 自定义任务文件夹
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfCustomFile(taskEntity, qs, customFolderUserIds));

        // Compensates users whose delegate setting does not receive to-dos. Countersign and
        // add-sign give them a PLUS to-handle delta, recover-transfer gives a MINUS one, and
        // recover and transfer add none. Example: two add-sign events whose settings both reject
        // to-dos yield one gather call with both assignor ids.
        if (!compensateUserId.isEmpty()) {
            if (COORDINATETASK.equals(triggerScene)) {
                // 会签补充一条事件-trustee 待办 +1
                quantitySummaryInfos
                    .addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, compensateUserId));
            } else if (ADDSIGNTASK.equals(triggerScene)) {
                // 加签需要补偿转办人
                quantitySummaryInfos
                    .addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.PLUS, compensateUserId));
            } else if (RECOVERTRANSFERTASK.equals(triggerScene)) {
                quantitySummaryInfos
                    .addAll(service.gatherQuantitySummaryOfTohandle(taskEntity, QuantitySummary.MINUS, compensateUserId));
            }
        }

        return quantitySummaryInfos;
    }

    /**
     * 更新申请任务数
     * 
     * @param executionEntity
     * @param deleteReason
     */
    public static void updateProcessQuantitySummary(ExecutionEntity executionEntity, String deleteReason) {
        // Lowers the ToApply summary and raises the Applyed summary for the execution, with
        // deleteReason passed only to the latter. Both are applied in one call.
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfToApply(executionEntity, QuantitySummary.MINUS));
        quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfApplyed(executionEntity, deleteReason, QuantitySummary.PLUS));
        updateQuantitySummary(quantitySummaryInfos, service);
    }

    /**
     * 更新自定义任务文件夹
     * 
     * @param ruleTaskRelationEntity
     * @param qs
     */
    public static void updateCustomTaskFolderQuantitySummary(RuleTaskRelationEntity ruleTaskRelationEntity,
        QuantitySummary qs) {
        // move任务到自定义文件夹：RULE; 手机端不生成待办；
        String ruleType = ruleTaskRelationEntity.getRuletype();
        // Only rule relations whose type is "folder", in any letter case, are counted. A missing
        // or different rule type changes nothing.
        if (ruleType == null || !"folder".equalsIgnoreCase(ruleType)) {
            return;
        }
        TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(ruleTaskRelationEntity.getTaskid());
        // Tasks that are not displayed, or whose end type is mobile, produce no custom folder
        // count.
        if (!taskEntity.isDisplay() || MOBILE.equals(taskEntity.getEndType())) {// 没有待办任务时或者是手机端的任务，不需要创建自定义文件夹
            return;
        }
        Long userId = ruleTaskRelationEntity.getUserid();
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        IdentityLinkEntity targetIdentityLinkEntity = null;
        // Takes the first identity link of the relation's user. If that user has several links,
        // only the first decides the checks below.
        for (IdentityLinkEntity identityLinkEntity : identityLinks) {
            if (identityLinkEntity.getUserId().equals(userId)) {
                targetIdentityLinkEntity = identityLinkEntity;
                break;
            }
        }
        // 子任务及自由流任务不进行计数
        if (targetIdentityLinkEntity == null || !targetIdentityLinkEntity.isDisplay()
            || targetIdentityLinkEntity.getTaskId() == 0 || targetIdentityLinkEntity.getCompositeTaskId() > 0) {
            // No count when the user has no link, the link is hidden, its task id is 0, or its
            // composite task id is positive.
            return;
        }
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // Unlike the task paths, this gather works from the relation itself. It applies the
        // caller's qs unchanged, so the sign depends entirely on the caller.
        List<QuantitySummaryInfo> quantitySummaryInfos = service.gatherQuantitySummaryOfCustomFile(ruleTaskRelationEntity, qs);
        service.updateQuantitySummary(quantitySummaryInfos);
    }
}
