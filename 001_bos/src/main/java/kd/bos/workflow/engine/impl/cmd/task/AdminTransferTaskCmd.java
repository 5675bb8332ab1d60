/*
 * Reassigns the participants of workflow tasks on an administrator's behalf and reports how many
 * succeeded. execute splits the comma-separated task ids and loads each task. It then calls
 * transferTask, which validates the new participants and takes one of three paths. An automatic or
 * manual coordinate record of originUserId is handed over through a coordinate request. Otherwise
 * participants are rewritten: handle logs, identity links, to-do messages, delegation, history and
 * listeners. A failure on one task becomes a message and does not stop the others. Successful
 * tasks add entries to tasksTransferEventParams, which execute publishes in a single transfer
 * event after the loop, and userInfo caches user names across all tasks of one run.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TasksTransferEventParams;

/**
 * <p>
 * 管理员转交任务（重新设置参与人）
 * <p>
 * */
public class AdminTransferTaskCmd implements Command<Map<String, String>>, Serializable{

    private static final long serialVersionUID = -4544432358434166458L;
    
    /**
     * 任务id，多个以逗号分隔
     */
    private String taskIds;
    
    /**
     * 转办之前用户
     */
    private String originUserId;
    
    /**
     * 转办之后用户
     */
    private String transferIds;
    
    /**
     * 转办意见
     */
    private transient ILocaleString suggestion;
    
    /**
     * 自动转办标志
     */
    private Boolean isAutoTransfer;
    
    /**
     * 是否订阅 true：订阅 false：不订阅
     */
    private Boolean subscribe;
    
    /**
     * When true, the run is a batch handover. It changes the summary title and the handle-log
     * note, clears the opinion and writes a works-transfer log for each successful task.
     */
    private Boolean worksBatchTransfer = Boolean.FALSE;
    
    /**
     * Filled by transferTask only for tasks that returned OK. execute sends the whole list once,
     * after every task has been handled.
     */
    private List<TasksTransferEventParams> tasksTransferEventParams = new ArrayList<>();
    
    /**
     * Cache of user names keyed by user id, shared by validation and handle-log creation across
     * all tasks of one run. It is transient, so it is not carried by serialization.
     */
    private transient Map<Long, ILocaleString> userInfo = new HashMap<>();
    
    /**
     * Captured when the command object is built, not when it executes. It becomes the owner of new
     * handle logs and also filters which old handle logs are deleted.
     */
    private Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
    
    /**
     * @param taskIds 选中的taskids
     * @param suggestion 转办意见
     */
    public AdminTransferTaskCmd(String taskIds, String transferIds,  ILocaleString suggestion, Boolean subscribe) {
        // Gives isAutoTransfer a value, because insertNewTaskHandleLog unboxes it when choosing
        // the note.
        this.isAutoTransfer = Boolean.FALSE;
        this.taskIds = taskIds;
        this.transferIds = transferIds;
        this.suggestion = suggestion;
        this.subscribe = subscribe;
    }
    
    /**
     * @param taskIds 选中的taskids
     * @param suggestion 转办意见
     * @param isAutoTransfer 是否自动转办
     */
    public AdminTransferTaskCmd(String taskIds, String transferIds,  ILocaleString suggestion, Boolean subscribe, Boolean isAutoTransfer) {
        // The flag given here replaces the FALSE set by the delegated constructor. When it is
        // true, the handle-log note reads as a system automatic transfer.
        this(taskIds, transferIds, suggestion, subscribe);
        this.isAutoTransfer = isAutoTransfer;
    }

    public AdminTransferTaskCmd(String taskIds, String originUserId, String transferIds, ILocaleString suggestion,
        Boolean subscribe, Boolean worksBatchTransfer) {
        // Used for batch handover. originUserId names the user whose task is handed over, and it
        // selects the coordinate-record paths in transferTask.
        this(taskIds, transferIds, suggestion, subscribe);
        this.originUserId = originUserId;
        this.worksBatchTransfer = worksBatchTransfer;
        this.isAutoTransfer = Boolean.FALSE;
    }
    
    /**
     * Results come back under two keys: "title" holds the counts and "details" holds the failure
     * reasons, one per line.
     */
    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        StringBuilder resultsb = new StringBuilder();
        Map<String, String> results = new HashMap<String, String>();
        // Each id is parsed before the try block, so a non-numeric id makes execute throw instead
        // of counting a failure.
        String[] taskIdsArray = taskIds.split(",");
        int success = 0;
        int fail = 0;
        if (taskIdsArray.length > 0) {
            for (String taskIdStr : taskIdsArray) {
                String result = "";
                Long taskId = Long.valueOf(taskIdStr);
                // 1.查询任务数据
                TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
                // A missing task leaves result as the empty string. It is therefore counted as a
                // failure and adds only an empty line to the reasons.
                if (task != null) {
                    try {
                        // Any exception is turned into its message, so one bad task does not stop
                        // the others. That message then counts as a failure.
                        result = transferTask(commandContext, task);
                    } catch (Exception e) {
                        result = e.getMessage();
                    }
                    // Composite-task handling runs only after a successful transfer.
                    if ("OK".equals(result)) {
                        // 处理联签任务
                        TaskHelper.dealWithCompositeTask(taskId);
                    }
                }
                if ("OK".equalsIgnoreCase(result)) {
                    success++;
                } else {
                    fail++;
                    resultsb.append(result).append("\r\n");
                }
            }
        }
        // 对外事件：任务重新分配
        Map<String, Object> eventMap = new HashMap<String, Object>();
        // The event is triggered even when every task failed; in that case the parameter list is
        // empty.
        eventMap.put("tasksTransferEventParams", tasksTransferEventParams);
        eventMap.put("transferOpinion", suggestion);
        eventMap.put("transferId", transferIds);
        eventMap.put("transferType", "AdminTransfer");
        new EventTriggerCmd(
            TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(
            commandContext);
        // For example, three ids with two OK and one failure give the configured transfer name
        // followed by 3, 2 and 1 in the pattern's slots.
        String title = String.format(ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条",
            "AdminTransferTaskCmd_1", "bos-wf-engine"), WfConfigurationUtil.getTransferName(), taskIdsArray.length, success, fail);
        // For a batch handover this title replaces the one above and does not use the configured
        // transfer name.
        if (worksBatchTransfer != null && worksBatchTransfer) {
            title = String.format(ResManager.loadKDString("移交%1$s条待处理任务，成功%2$s条，失败%3$s条。",
                "AdminTransferTaskCmd_23", "bos-wf-engine"), taskIdsArray.length, success, fail);
        }
        StringBuilder details = new StringBuilder();
        // The "failure reason" prefix is added only when at least one failure appended text.
        if (resultsb.length() > 0) {
            details.append(ResManager.loadKDString("失败原因:", "AdminTransferTaskCmd_2", "bos-wf-engine")).append(resultsb);
        }
        
        results.put("title", title);
        results.put("details", details.toString());
        return results;
    }

    /**
     * Returns "OK" on success or a localized validation message. The caller treats any other
     * value, including a thrown exception's message, as a failure.
     */
    private String transferTask(CommandContext commandContext, TaskEntity task) {
        
        Long taskId = task.getId();
        
        // 查询原参与人
        List<Long> originUsers = getParticipantIdsByTaskId(commandContext, taskId);
        
        //当前参与人
        List<Long> currentParticipantIds = getCurrentParticipantIds();
        
        // 对外事件：任务重新分配
        TasksTransferEventParams tasksTransferEventParam = new TasksTransferEventParams();
        tasksTransferEventParam.setTaskId(taskId);
        tasksTransferEventParam.setOwnerId(originUsers);
        tasksTransferEventParam.setBusinessKey(task.getBusinessKey());
        tasksTransferEventParam.setBillNo(task.getBillNo());
        tasksTransferEventParam.setEntityNumber(task.getEntityNumber());
        
        // 原参与人为自动协办记录的云之家任务不做校验
        boolean autoCoordinateRecord = false;
        // Coordinate checks are made only when an origin user was supplied. Without one, the
        // method always takes the handle-task path.
        if (!WfUtils.isEmpty(originUserId)) {
            autoCoordinateRecord = CoordinateRecordUtil.isAutoCoordinateRecord(taskId, Long.valueOf(originUserId));
        }
        // Validation is skipped only for a Yunzhijia task whose origin user holds an automatic
        // coordinate record. Every other combination is validated.
        if (!"YunzhijiaTask".equals(task.getCategory()) || !autoCoordinateRecord) {
            String validationInfo = getValidationInfo(currentParticipantIds, originUsers, task);
            if (!WfUtils.isEmpty(validationInfo)) {
                return validationInfo;
            }
        }
        // 转办原参与人是自动协办记录需要对协办进行特殊处理。
        if (!WfUtils.isEmpty(originUserId) && autoCoordinateRecord) {
            transferCoordinateTask(commandContext, taskId, currentParticipantIds, true);
        } else if (!WfUtils.isEmpty(originUserId)
                   && CoordinateRecordUtil.isCoordinateRecord(taskId, Long.valueOf(originUserId))) {
            transferCoordinateTask(commandContext, taskId, currentParticipantIds, false);
        } else {
            transferToHandleTask(commandContext, task, taskId, originUsers, currentParticipantIds);
        }
        // The works-transfer log is written after whichever path ran, and only when an origin user
        // is known.
        if (worksBatchTransfer != null && Boolean.TRUE.equals(worksBatchTransfer) && !WfUtils.isEmpty(originUserId)) {
            commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(Long.valueOf(originUserId),
                transferIds, taskId, 0L, 0L, "", "task");
        }
        tasksTransferEventParams.add(tasksTransferEventParam);
        return "OK";
    }

    /**
     * Reads the origin user's coordinate identity links. The opinion and public flag of the first
     * link are reused to send a new coordinate request to every new participant.
     */
    private void transferCoordinateTask(CommandContext commandContext, Long taskId,
        List<Long> currentParticipantIds, Boolean isAuto) {
        // 查询原参与人的协办记录
        QFilter filter1 = new QFilter("taskid", "=", taskId);
        QFilter filter2 = new QFilter("type", "=", "coordinate");
        QFilter filter3 = new QFilter("userid", "=", Long.valueOf(originUserId));
        // By default only manual coordinate records are matched, meaning those not owned by the
        // administrator. `isAuto` switches the filter to the automatic ones.
        QFilter filter4 = new QFilter("ownerid", "!=", WfConstanst.ADMIN);
        // isAuto flips the owner condition, so only automatic records, owned by the administrator,
        // are matched instead of manual ones.
        if (isAuto) {
            filter4 = new QFilter("ownerid", "=", WfConstanst.ADMIN);
        }
        QFilter[] filters = new QFilter[] {filter1, filter2, filter3, filter4};
        List<IdentityLinkEntity> identityLinks =
                commandContext.getIdentityLinkEntityManager().findByQueryFilters(filters);
        // When no matching link is found, nothing is changed, yet transferTask still reports OK.
        if (identityLinks != null  && !identityLinks.isEmpty()) {
            ILocaleString coordinateMsg = identityLinks.get(0).getTransferOpinion();
            Boolean isPublic = identityLinks.get(0).getIsPublic();
            // Each language's stored opinion is used as a format pattern and filled in place with
            // that language's coordinate name.
            for (Map.Entry<String, String> entry : coordinateMsg.entrySet()) {
                String lang = entry.getKey();
                coordinateMsg.setItem(lang, String.format(entry.getValue(),
                    WfConfigurationUtil.getCoordinateNameByLanguage(lang)));
            }
            // Automatic records keep the administrator as owner, while manual ones are
            // re-requested with the origin user as owner.
            if (isAuto) {
                Long ownerId = WfConstanst.ADMIN;
                new TaskCoordinateRequestCmd(taskId, Boolean.TRUE, Long.valueOf(originUserId), currentParticipantIds,
                    coordinateMsg, ownerId, isPublic, isAuto, Boolean.TRUE).execute(commandContext);
            } else {
                new TaskCoordinateRequestCmd(taskId, Boolean.TRUE, Boolean.TRUE, currentParticipantIds, coordinateMsg,
                        Long.valueOf(originUserId), isPublic).execute(commandContext);
            }
        }
    }
    
    /**
     * Steps run in a fixed order. Old coordinate tasks, handle logs and links are removed before
     * new ones are inserted, the task is updated before the event and to-do changes, and listeners
     * are deferred until the command context closes.
     */
    private void transferToHandleTask(CommandContext commandContext, TaskEntity task, Long taskId,
        List<Long> originUsers, List<Long> currentParticipantIds) {
        // 4. 执行前清理工作,删除未处理完的协签任务
        new TaskTransferDealWithCoordinateCmd(taskId, transferIds, true).execute(commandContext);
        // 5.1 删除待处理信息
        deleteOldTaskHandleLog(commandContext, taskId);
        // 5.2 删除原来的身份信息
        IdentityLinkEntity identityLinkEntity = deleteOldIdentityLink(commandContext, task, transferIds);
        // After the loop this holds the log of the last new participant. It stays null when the
        // participant list is empty, and then no transfer event is sent.
        TaskHandleLogEntity entity = null;
        for (Long transferId : currentParticipantIds) {
            // 5.3 新增待处理信息
            entity = insertNewTaskHandleLog(task, transferId, commandContext);
            // 5.4 新增身份信息
            insertNewIdentityLink(task, identityLinkEntity, transferId, commandContext);
        }
        // 5.5 任务参与人名称
        task.setParticipantName(commandContext.getTaskHelper().getParticipantName(currentParticipantIds));
        commandContext.getTaskEntityManager().update(task);
        // 对外事件：任务重新分配
        if (entity != null) {
            // Only one event is dispatched per task, built from the last inserted handle log, even
            // when there are several new participants.
            dispatchTransferEvent(entity, originUsers);
        }
        // 6.1 处理原参与人、转办人的待办信息
        dealWithToDoInfo(taskId, originUsers, currentParticipantIds, commandContext);
        // 7. 恢复委托任务
        new ResumeDelegateTasksCmd(taskId).execute(commandContext);
        // 8. 记录历史参与人
        commandContext.getHistoryManager().recordTaskParticipant(taskId, 0L, currentParticipantIds);
        // 9. 更新云之家待处理记录的参与人信息
        Object ownerId = originUserId != null ? originUserId : originUsers == null ? Long.valueOf(0L) : originUsers.get(0);
        commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, task, ownerId,
            transferIds);
        
      //10.处理流程中相同参与人  
        new TaskTransferDealWithSameUserCmd(taskId, currentParticipantIds).execute(commandContext);
        
        // 工作流任务在命令结束后执行参与人变更的任务监听
        String taskSource = task.getSource();
        // A task with no source is treated as a workflow task and gets the deferred listener.
        if (taskSource == null || "wf".equalsIgnoreCase(taskSource)) {
            // The process and activity id are resolved now and captured, so the listener can use
            // them after the command finishes.
            kd.bos.workflow.bpmn.model.Process process =
                    ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            String activitiId = task.getTaskDefinitionKey();
            // Registering a close listener makes the approver-change listeners run only when the
            // command context closes, after all the changes above.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
                @Override
                public void closed(CommandContext commandContext) {
                    commandContext
                            .getProcessEngineConfiguration()
                            .getListenerNotificationHelper()
                            .executeTaskListeners((UserTask)process.getFlowElement(activitiId), task, "approverModify",
                                TaskListenerInvocationType.NOTWITHDRAW);
                }
            });
        }
    }
    
    /**
     * 检验数据合法性
     * @param originUsers 
     * @param currentParticipantIds 
     * @param task 
     * 
     * @return String 校验结果，通过返回null，失败返回错误信息
     */
    private String getValidationInfo(List<Long> currentParticipantIds, List<Long> originUsers, TaskEntity task) {
        if (null == originUsers) {
            return String.format(ResManager.loadKDString("任务[%s]不存在。", "AdminTransferTaskCmd_4", "bos-wf-engine"),
                task.getBillNo());
        } else if (originUsers.isEmpty()) {
            return String.format(ResManager.loadKDString("任务[%s]没有参与人。", "AdminTransferTaskCmd_5", "bos-wf-engine"),
                task.getBillNo());
        }
        // Any new participant whose name lookup comes back empty rejects the whole task. Lookups
        // go through the shared name cache.
        for (Long currentParticipantId : currentParticipantIds) {
            if (WfUtils.isEmpty(queryUserName(currentParticipantId))) {
                return String.format(ResManager.loadKDString("您所选择的人员中存在人员的姓名为空，请重新选择。", "AdminTransferTaskCmd_3",
                    "bos-wf-engine"));
            }
        }
        // For example, original participants [5, 7] and transferIds "7,5" are reported as
        // unchanged. The exception is an origin user holding a coordinate record, because then the
        // handover itself is the change.
        if (originUsers.size() == currentParticipantIds.size() && originUsers.containsAll(currentParticipantIds)
                && !isCoordinateRecord(task)) {
            return String.format(ResManager.loadKDString("任务[%s]参与人没有发生变化。", "AdminTransferTaskCmd_6",
                "bos-wf-engine"), task.getBillNo());
        }
        // Yunzhijia tasks accept exactly one new participant.
        if ("YunzhijiaTask".equals(task.getCategory()) && currentParticipantIds.size() > 1) {
            return String.format(ResManager.loadKDString("任务[%s]是会审节点，不允许设置多个参与人。", "AdminTransferTaskCmd_7",
                "bos-wf-engine"), task.getBillNo());
        }
        // SSCApprove tasks are always rejected, whatever the participants.
        if ("SSCApprove".equals(task.getCategory())) {
            return String.format(ResManager.loadKDString("任务[%s]是共享审批节点，不允许重新设置参与人。", "AdminTransferTaskCmd_8",
                "bos-wf-engine"), task.getBillNo());
        }
        return null;
    }

    /**
     * True when originUserId has either an automatic or a manual coordinate record on the task; it
     * is false when no origin user was given.
     */
    private boolean isCoordinateRecord(TaskEntity task) {
        Long taskId = task.getId();
        if (WfUtils.isEmpty(originUserId)) {
            return false;
        }
        return CoordinateRecordUtil.isAutoCoordinateRecord(taskId, Long.valueOf(originUserId))
               || CoordinateRecordUtil.isCoordinateRecord(taskId, Long.valueOf(originUserId));
    }

    /**
     * For example, "1001,1002" gives [1001, 1002]. If WfUtils reports the split array as empty,
     * the result is an empty list rather than null. A non-numeric entry throws, and execute
     * records that as a failure.
     */
    private List<Long> getCurrentParticipantIds() {
        List<Long> currentParticipantIds = null;
        String[] transferIdsArray = transferIds.split(",");
        if (WfUtils.isNotEmptyForArrays(transferIdsArray)) {
            currentParticipantIds = new ArrayList<Long>(transferIdsArray.length);
            for (String transferId : transferIdsArray) {
                currentParticipantIds.add(Long.valueOf(transferId));
            }
        } else {
            currentParticipantIds = new ArrayList<Long>(1);
        }
        return currentParticipantIds;
    }

    /**
     * Removes only the "transfer" handle logs that this same administrator (currentUserId) created
     * earlier for the task. Logs from other users and other types stay.
     */
    private void deleteOldTaskHandleLog(CommandContext commandContext, Long taskId) {
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        QFilter taskFilter = new QFilter("taskId", "=", taskId);
        QFilter userFilter = new QFilter("ownerId", "=", currentUserId);
        QFilter typeFilter =  new QFilter("type", "=", "transfer");
        taskHandleLogEntityManager.deleteByFilters(new QFilter[] {taskFilter, userFilter, typeFilter});
    }
    
    /**
     * Collects the links to remove, deletes each one from the runtime and history stores along
     * with its coordinate rule relations, and detaches them from the task.
     */
    private IdentityLinkEntity deleteOldIdentityLink(CommandContext commandContext, TaskEntity task, String transferIds) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager hiUserMgr = commandContext.getHistoricIdentityLinkEntityManager();
        RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();
        List<IdentityLinkEntity> identityLinkEntitys =  identityLinkEntityManager.findIdentityLinksByTaskId(task.getId(), identityLinkEntityManager.getSelectFields());
        List<IdentityLinkEntity> newIdentityLinkEntitys = new ArrayList<>();
        for(IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
            // 待删除：非自动协办记录，以及用户在转交人中的记录
            if (!"coordinate".equals(identityLinkEntity.getType()) || identityLinkEntity.getOwnerId().longValue() != 1) {
                newIdentityLinkEntitys.add(identityLinkEntity);
            }
            // A link whose user already appears in transferIds is marked for removal as well, so
            // that user's link is recreated as a participant link.
            if (transferIds.contains(identityLinkEntity.getUserId().toString())) {
                newIdentityLinkEntitys.add(identityLinkEntity);
            }
        }
        task.getIdentityLinks().removeAll(newIdentityLinkEntitys);
        // Only the first link in the removal list is kept as the template. It is null when nothing
        // was removed.
        IdentityLinkEntity identityLinkEntity = null;
        for (IdentityLinkEntity identity : newIdentityLinkEntitys) {
            if (identityLinkEntity == null) {
                identityLinkEntity = identity;
            }
            identityLinkEntityManager.delete(identity);
            hiUserMgr.delete(identity.getId());
            ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(task.getId(), "coordinate", identity.getUserId()
                .toString());
        }
        return identityLinkEntity;
    }
    
    /**
     * Builds one "transfer" handle log for a single new assignee, with the administrator as owner
     * and the same clock time as creation and modification date.
     */
    private TaskHandleLogEntity insertNewTaskHandleLog(TaskEntity task, Long transferId, CommandContext commandContext) {
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        taskHandleLogEntity.setAssigneeid(transferId);
        taskHandleLogEntity.setAssignee(queryUserName(transferId));
        taskHandleLogEntity.setOwnerId(currentUserId);
        taskHandleLogEntity.setCreateDate(date);
        taskHandleLogEntity.setModifyDate(date);  
        taskHandleLogEntity.setType("transfer");
        taskHandleLogEntity.setTaskId(task.getId());
        // The opinion is set only when a suggestion exists and its text form is not null.
        if (suggestion != null && suggestion.toString() != null) {
            taskHandleLogEntity.setOpinion(suggestion);
        }
        if (subscribe != null) {
            taskHandleLogEntity.setSubscribe(subscribe);
        }
        taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
        taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
        taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
        taskHandleLogEntity.setBillNo(task.getBillNo());
        taskHandleLogEntity.setIsadminforward(true);
        taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
        taskHandleLogEntity.setActivityName(task.getName());
        // The note, and for a batch handover the cleared opinion, are set on the object after the
        // insert call. That object then goes to the operation log and is returned.
        taskHandleLogEntityManager.insert(taskHandleLogEntity);
        // The automatic-transfer flag takes precedence over the batch-handover flag when both are
        // set.
        if (this.isAutoTransfer) {
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动转交", "AdminTransferTaskCmd_22", "bos-wf-engine"));
        } else if (worksBatchTransfer != null && worksBatchTransfer) {
            taskHandleLogEntity
                .setNote(WfUtils.getPromptWordLocaleString("移交审批任务", "AdminTransferTaskCmd_25", "bos-wf-engine"));
            taskHandleLogEntity.setOpinion(null);
        } else {
            taskHandleLogEntity.setNote(WfUtils
                .getPromptWordLocaleString("重新设置参与人", "AdminTransferTaskCmd_21", "bos-wf-engine"));
        }
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
        return taskHandleLogEntity;
    }
    
    /**
     * Looks up a user name once per user id and caches it. A null lookup is also stored, but
     * because get then returns null, the next call queries again.
     */
    private ILocaleString queryUserName(Long uid) {
        ILocaleString username = null;
        if ((username = this.userInfo.get(uid)) != null) {
            return username;
        }
        username = WfUtils.findUserName(uid);
        this.userInfo.put(uid, username);
        return username;
    }

    
    /**
     * Creates a "participant" link for one new user. The display formatter comes from
     * ParticipantHelper and the plain name from a direct lookup, not from the cache.
     */
    private void insertNewIdentityLink(TaskEntity task, IdentityLinkEntity identityLinkEntity, Long transferId, CommandContext commandContext) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        IdentityLinkEntity idety = new IdentityLinkEntityImpl();
        idety.setUserId(transferId);
        idety.setUserName(WfUtils.findUserName(transferId));
        // 处理多语言
        ILocaleString participantDisplayInfo =
                ParticipantHelper.getParticipantDisplayInfo(task, transferId);
        idety.setUserNameFormatter(participantDisplayInfo);
        if (suggestion != null && suggestion.toString() != null) {
            idety.setTransferOpinion(suggestion);
        }
        // Parent task id, process definition id and task id are copied only from the template.
        // When no old link was removed, this method does not set any of the three.
        if (identityLinkEntity != null) {
            idety.setParenttaskid(identityLinkEntity.getParenttaskid());
            idety.setProcessDefId(identityLinkEntity.getProcessDefId());
            idety.setTaskId(identityLinkEntity.getTaskId());
        }
        idety.setType("participant");
        idety.setProcessInstanceId(task.getProcessInstanceId());
        identityLinkEntityManager.insert(idety);
        // Adding the new link to the task keeps its in-memory link list in step with the store.
        task.getIdentityLinks().add(idety);
    }
    
    /**
     * 派发任务转交事件
     * 
     * @param entity 新增的待处理信息
     * @param originUsers 原参与人
     */
    private void dispatchTransferEvent(TaskHandleLogEntity entity, List<Long> originUsers) {
        // An event is sent only when the log is a TaskHandleLogEntityImpl. The clone, not the
        // stored entity, travels in the event.
        if (entity instanceof TaskHandleLogEntityImpl) {
            TaskHandleLogEntity clone = cloneTaskHandleLog(entity);
            clone.setOwnerId(currentUserId);
            // Original participants travel as a comma-joined string, for example [5, 7] becomes
            // "5,7".
            String originUserStr = Joiner.on(",").join(originUsers);
            Map<String, Object> params = new HashMap<>();
            params.put("isAdminForward", clone.getIsadminforward());
            params.put("originUsers", originUserStr);
            // 注意，构建事件参数需要这个key，对应ActivityEntityEvent构造函数中options的key-value
            params.put("taskHandleLongEntity", clone);

            ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
            // 事件派发启用时，派发该事件
            if (eventDispatcher.isEnabled()) {
                eventDispatcher.dispatchEvent(ActivitiEventBuilder
                    .createEntityEvent(ActivitiEventType.TASK_TRANSFER, params));
            }
        }
    }

    /**
     * Copies the fields the transfer event carries. Note, activity id and activity name are not
     * copied.
     */
    private TaskHandleLogEntity cloneTaskHandleLog(TaskHandleLogEntity entity) {
        TaskHandleLogEntity clone = new TaskHandleLogEntityImpl();
        clone.setOwnerId(entity.getOwnerId());
        clone.setAssigneeid(entity.getAssigneeid());
        clone.setOpinion(entity.getOpinion());
        clone.setTaskId(entity.getTaskId());
        clone.setType(entity.getType());
        clone.setStatus(entity.isStatus());
        clone.setScenes(entity.getScenes());
        clone.setCreateDate(entity.getCreateDate());
        clone.setModifyDate(entity.getModifyDate());
        clone.setSubscribe(entity.isSubscribe());
        clone.setAssignee(entity.getAssignee());
        clone.setProcessDefinitionId(entity.getProcessDefinitionId());
        clone.setProcessInstanceId(entity.getProcessInstanceId());
        clone.setBusinessKey(entity.getBusinessKey());
        clone.setBillNo(entity.getBillNo());
        clone.setIsadminforward(entity.getIsadminforward());
        return clone;
    }

    /**
     * Updates to-do messages by difference. For example, original [1, 2] and new [2, 3] delete the
     * to-do of user 1 and create one for user 3, leaving user 2 untouched. Each service call is
     * skipped when its list is empty.
     */
    private void dealWithToDoInfo(Long taskId, List<Long> originUsers, List<Long> transferIds, CommandContext commandContext) {
        List<Long> originUsersToDelete = new ArrayList<>();
        for (Long originUser : originUsers) {
            if (!transferIds.contains(originUser)) {
                originUsersToDelete.add(originUser);
            }
        }
        if (!originUsersToDelete.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, originUsersToDelete);
        }
        List<Long> transferIdsToCreate = new ArrayList<>();
        for (Long transferId : transferIds) {
            if (!originUsers.contains(transferId)) {
                transferIdsToCreate.add(transferId);
            }
        }
        if (!transferIdsToCreate.isEmpty()) {
            commandContext.getMessageService().createTransferToDo(taskId, transferIdsToCreate);
        }
    }
    
    /**
     * Collects the user ids of the task's "participant" links. It returns null instead of an empty
     * list when there are none, and getValidationInfo reports that case as a missing task.
     */
    private List<Long> getParticipantIdsByTaskId(CommandContext commandContext, Long taskId) {
        List<Long> ids = null;
        List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager()
            .findIdentityLinkByTaskIdAndType(taskId, "participant");
        if (participants != null && !participants.isEmpty()) {
            ids = new ArrayList<Long>(participants.size());
            for (IdentityLinkEntity participant : participants) {
                ids.add(participant.getUserId());
            }
        }
        return ids;
    }
}
