/*
 * Builds OperationLogEntity rows from task handlings, comments and link messages, and inserts them
 * through the operation log manager of the current CommandContext. recordOperationLogByIdAndType
 * is the common path for comments: it sets the instance and type, fills empty fields from the
 * entry's task, defaults the dates and gives the entry the instance's next step before inserting.
 * recordOperationLogFromTaskHandle inserts directly without a step, while
 * recordOperationLogForSendLinkMsg only builds and numbers an entry for the caller to store.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;

/**
 * Records what was done to tasks and processes in the operation log.
 */
public class WfOperationLogUtil {

    private WfOperationLogUtil() {
    }

    public static void recordOperationLog(CommandContext commandContext, OperationLogEntity operationLog) {
        // The insert goes through the manager of the running command, so this must be called
        // inside a command.
        commandContext.getOperationLogEntityManager().insert(operationLog);
    }

    /**
     * Records a task handling in the operation log; a given comment id and result number are kept
     * with it.
     */
    public static void recordOperationLogFromTaskHandle(CommandContext commandContext, TaskHandleLogEntity taskHandleLog,
            Long commentId, String resultNumber) {
        // A field-by-field copy of the handling log, except that the comment id and result number
        // come from the arguments.
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setType(taskHandleLog.getType());
        operationLog.setTaskId(taskHandleLog.getTaskId());
        operationLog.setProcInstId(taskHandleLog.getProcessInstanceId());
        operationLog.setProcDefId(taskHandleLog.getProcessDefinitionId());
        operationLog.setActivityId(taskHandleLog.getActivityId());
        operationLog.setActivityName(taskHandleLog.getActivityName());
        operationLog.setBusinessKey(taskHandleLog.getBusinessKey());
        operationLog.setBillNo(taskHandleLog.getBillNo());
        operationLog.setOwnerId(taskHandleLog.getOwnerId());
        operationLog.setOwner(taskHandleLog.getOwner());
        // The assignee id is stored as text, and a null id leaves the field unset instead of
        // becoming "null".
        if (taskHandleLog.getAssigneeid() != null) {
            operationLog.setAssigneeId(String.valueOf(taskHandleLog.getAssigneeid()));
        }
        operationLog.setAssignee(taskHandleLog.getAssignee());
        operationLog.setNote(taskHandleLog.getNote());
        operationLog.setOpinion(taskHandleLog.getOpinion());
        operationLog.setTerminalWay(taskHandleLog.getTerminalWay());
        operationLog.setCommentId(commentId);
        operationLog.setResultNumber(resultNumber);
        operationLog.setCreateDate(taskHandleLog.getCreateDate());
        operationLog.setModifyDate(taskHandleLog.getModifyDate());
        // The entry is inserted as it is, without the step numbering that
        // recordOperationLogByIdAndType does.
        recordOperationLog(commandContext, operationLog);
    }

    /**
     * Records a comment in the operation log, with the note of the sensitive fields changed; the
     * entry takes the given type, or "comment" when none is given.
     */
    public static void recordOperationLogFromComment(CommandContext commandContext, CommentEntity comment,
            ILocaleString note, String type) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setTaskId(comment.getTaskId());
        // The log points back at the comment through the comment's id.
        operationLog.setCommentId(comment.getId());
        operationLog.setActivityId(comment.getActivityId());
        operationLog.setActivityName(comment.getActivityName());
        operationLog.setBusinessKey(comment.getBusinessKey());
        operationLog.setBillNo(comment.getBillNo());
        operationLog.setOwnerId(comment.getOwnerId());
        if (comment.getUserId() != null) {
            operationLog.setAssigneeId(String.valueOf(comment.getUserId()));
        }
        operationLog.setAssignee(comment.getAssignee());
        operationLog.setResultNumber(comment.getResultNumber());
        // The result name and message are multi-language values flattened with
        // WfUtils.getMultiLangValue; empty ones leave their fields unset.
        if (WfUtils.isNotEmpty(comment.getResultName())) {
            operationLog.setResultName(WfUtils.getMultiLangValue(comment.getResultName()));
        }
        operationLog.setDecisionType(comment.getDecisionType());
        if (comment.getMessage() != null) {
            operationLog.setNOpinion(WfUtils.getMultiLangValue(comment.getMessage()));
        }
        operationLog.setNote(note);
        operationLog.setTerminalWay(comment.getTerminalWay());
        operationLog.setIsPublic(comment.getIsPublic());
        operationLog.setBizIdentifyKey(comment.getBizIdentifyKey());
        // Both dates take the comment's time, so recordOperationLogByIdAndType keeps them rather
        // than using now.
        operationLog.setCreateDate(comment.getTime());
        operationLog.setModifyDate(comment.getTime());
        // The instance id, type, missing task fields and step are filled in there.
        recordOperationLogByIdAndType(commandContext, operationLog, comment.getProcessInstanceId(),
                type == null ? "comment" : type);
    }

    /**
     * Records an entry of the process instance with the given type; what the caller left empty is
     * taken from the entry's task, and the entry gets the next step of the instance.
     */
    public static void recordOperationLogByIdAndType(CommandContext commandContext, OperationLogEntity operationLog,
            Long procInstId, String type) {
        operationLog.setProcInstId(procInstId);
        operationLog.setType(type);
        // The task is looked up only when a task id is set; without one, or when no task is found,
        // the entry keeps what the caller gave.
        TaskEntity task = operationLog.getTaskId() == null ? null
                : commandContext.getTaskEntityManager().findById(operationLog.getTaskId());
        if (task != null) {
            if (operationLog.getProcDefId() == null) {
                operationLog.setProcDefId(task.getProcessDefinitionId());
            }
            // Activity id and name are filled together, so an empty activity id also replaces any
            // activity name the caller set.
            if (WfUtils.isEmpty(operationLog.getActivityId())) {
                operationLog.setActivityId(task.getTaskDefinitionKey());
                operationLog.setActivityName(task.getName());
            }
            if (WfUtils.isEmpty(operationLog.getBusinessKey())) {
                operationLog.setBusinessKey(task.getBusinessKey());
            }
            if (WfUtils.isEmpty(operationLog.getBillNo())) {
                operationLog.setBillNo(task.getBillNo());
            }
        }
        // Only a missing create date is defaulted, and the modify date then gets the same instant;
        // a given create date leaves the modify date as it is.
        if (operationLog.getCreateDate() == null) {
            operationLog.setCreateDate(WfUtils.now());
            operationLog.setModifyDate(operationLog.getCreateDate());
        }
        OperationLogEntityManager operationLogManager = commandContext.getOperationLogEntityManager();
        // The step is computed for the instance right before the insert.
        operationLog.setStep(operationLogManager.calculateLogStep(procInstId));
        recordOperationLog(commandContext, operationLog);
    }

    /**
     * The entry of a node that sent its receivers a message with a link: the receivers are the
     * assignees, the current user the owner.
     */
    public static OperationLogEntity recordOperationLogForSendLinkMsg(List<Long> userIds, ILocaleString opinion,
            Date date, DelegateExecution execution) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setType("sendLinkMsg");
        StringBuilder sb = new StringBuilder();
        // Each id gets a leading comma, so [5, 7] builds ",5,7", and substring(1) drops the first
        // comma to give "5,7"; the list needs at least one id.
        for (Long id : userIds) {
            sb.append(',').append(id);
        }
        operationLog.setAssigneeId(sb.substring(1));
        String assigneeNames = WfUtils.getUsersName(userIds);
        if (WfUtils.isNotEmpty(assigneeNames)) {
            // The names are kept as a plain LocaleString, and only when they are non-empty.
            operationLog.setAssignee(new LocaleString(assigneeNames));
        }
        // The owner is the user sending the message, not a receiver.
        Long currentUserId = WfUtils.getCurrentUser();
        operationLog.setOwnerId(currentUserId);
        operationLog.setOwner(WfUtils.findUserName(currentUserId));
        operationLog.setProcInstId(execution.getProcessInstanceId());
        operationLog.setProcDefId(execution.getProcessDefinitionId());
        operationLog.setActivityId(execution.getCurrentActivityId());
        operationLog.setBusinessKey(execution.getBusinessKey());
        operationLog.setBillNo(execution.getBillNo());
        operationLog.setOpinion(opinion);
        operationLog.setCreateDate(date);
        operationLog.setModifyDate(date);
        // The step comes from the command context in effect, but the entry is only returned, not
        // inserted; the caller records it.
        operationLog.setStep(Context.getCommandContext().getOperationLogEntityManager()
                .calculateLogStep(execution.getProcessInstanceId()));
        return operationLog;
    }
}
