/*
 * Takes a transferred task back for the user who transferred it. It finds that user's single
 * transfer log for the task and checks that the transferee still participates. It then moves the
 * runtime and history participant links, the task's participant name, the rule-task relations and
 * the to-dos from the transferee to the owner. Each failed check returns at once with one
 * code-to-text entry in the map and before anything is changed. The log is deleted last, and the
 * quantity event goes out only when the dispatcher is enabled.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * 撤回转交：the task goes back from the transferee to the user who transferred it. An empty result
 * means success; otherwise it holds one error code with its text.
 */
public class WithdrawTransferTaskCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String PARTICIPANT = "participant";

    private Long taskId;
    private Long ownerId;

    public WithdrawTransferTaskCmd(Long taskId, Long ownerId) {
        this.taskId = taskId;
        this.ownerId = ownerId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // Stays empty on success; error puts the failing code and its text into it.
        Map<String, Object> result = new HashMap<>();
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            return error(result, TaskErrorCodeEnum.TASK_NOT_EXITS);
        }
        // All three filters must match, so this finds only the transfer logs written when ownerId
        // transferred this task.
        List<TaskHandleLogEntity> logs = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("ownerid", "=", ownerId),
                        new QFilter("type", "=", "transfer") });
        if (logs == null || logs.isEmpty()) {
            return error(result, TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG);
        }
        // Two or more transfer logs by the same owner on this task leave no single transferee to
        // take the task from, so the withdraw is refused.
        if (logs.size() >= 2) {
            return error(result, TaskErrorCodeEnum.EXTIS_TRANSFER_TWO);
        }
        TaskHandleLogEntity log = logs.get(0);
        // Despite its name, this holds the log's assignee, the user the task was transferred to;
        // every later step moves things from this user to ownerId.
        Long transfererId = log.getAssigneeid();
        // The transferee must still hold the task: once it has been handled or passed on, the
        // transfer can no longer be taken back.
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, transfererId, PARTICIPANT);
        if (links == null || links.isEmpty()) {
            return error(result, TaskErrorCodeEnum.WITHDRAW_TRANSFER_TASK_FAILE);
        }
        // The first matching participant link is the one handed back to the owner.
        IdentityLinkEntity link = links.get(0);
        link.setUserId(ownerId);
        link.setUserName(WfUtils.findUserName(ownerId));
        link.setUserNameFormatter(ParticipantHelper.getParticipantDisplayInfo(task, ownerId));
        // Clears the read time the transferee left, so the link carries no read mark over to the
        // owner.
        link.setReadTime(null);
        commandContext.getIdentityLinkEntityManager().update(link);
        // Keeps the participant name stored on the task in step with the link just changed.
        commandContext.getTaskEntityManager().updateTaskParticipantName(taskId, transfererId, ownerId);

        List<HistoricIdentityLinkEntity> hiLinks = commandContext.getHistoricIdentityLinkEntityManager()
                .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, transfererId, PARTICIPANT);
        // A missing history link is not an error; the remaining runtime steps still run.
        if (hiLinks != null && !hiLinks.isEmpty()) {
            HistoricIdentityLinkEntity hiLink = hiLinks.get(0);
            hiLink.setUserId(ownerId);
            hiLink.setUserName(WfUtils.findUserName(ownerId));
            hiLink.setUserNameFormatter(ParticipantHelper.getParticipantDisplayInfo(task, ownerId));
            hiLink.setReadTime(null);
            commandContext.getHistoricIdentityLinkEntityManager().update(hiLink);
        }
        // Records in history that the owner replaces the transferee as participant.
        commandContext.getHistoryManager().recordTaskParticipant(taskId, transfererId,
                Collections.singletonList(ownerId));

        // The rule-task relation of type pass moves from the transferee to the owner.
        TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "pass");
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, "pass");

        // The transferee's to-do is removed and the owner gets a transfer to-do in its place.
        commandContext.getMessageService().deleteToDo(taskId, Collections.singletonList(transfererId));
        commandContext.getMessageService().createTransferToDo(taskId, Collections.singletonList(ownerId));

        // The log goes with the transfer it records, so the task can be transferred and withdrawn
        // again.
        commandContext.getTaskHandleLogEntityManager().delete(log);
        // the task-center listener moves the counts from the transferee (the event's ownerId) back to
        // the withdrawer
        if (commandContext.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
            Map<String, Long> param = new HashMap<>();
            param.put("taskId", taskId);
            param.put(MessageQuantitySummaryUtils.OWNERID, transfererId);
            param.put(MessageQuantitySummaryUtils.WITHDRAWERID, ownerId);
            commandContext.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
                    ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_WITHDRAWTRANSFER, param));
        }
        return result;
    }

    /**
     * Puts the code with its text and returns the same map, so each check can return it in one
     * statement.
     */
    private static Map<String, Object> error(Map<String, Object> result, TaskErrorCodeEnum error) {
        result.put(error.getCode(), error.getDesc());
        return result;
    }
}
