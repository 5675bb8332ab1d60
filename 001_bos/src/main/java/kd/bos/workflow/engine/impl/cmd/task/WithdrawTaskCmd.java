/*
 * Chooses one of two withdraw paths according to which constructor filled the fields: a non-empty
 * businessKey takes the whole-process path, otherwise the handled-task path with hitaskId is used.
 * The process path finds the bill's withdrawable process, refuses if any "comment" record exists,
 * then deletes its messages and the process instance. The task path walks the history activity
 * records forward from the handled task's activity, deletes the tasks found and the records
 * walked, then reopens the task's history and activity. It points the execution back at the task,
 * recovers it and renews its to-do. Every refusal is a KDException with the can-not-withdraw code.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetNotWithdrawProcInstIdByBusKeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.upgrade.UpgradeWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Withdraw for processes that keep no user-node path records: by business key the submitted
 * process of the bill is withdrawn as a whole while nobody has handled it yet; by handled task the
 * tasks its completion reached are taken back (with the activity records on the way to them), while
 * untouched, and the task is restored at its node, its history open again. As the withdraw with path
 * records does, the to-dos of the withdrawn process or of the taken-back tasks are deleted and the
 * restored task's are sent again.
 */
public class WithdrawTaskCmd implements Command<Void> {

    private static final String WITHDRAW = "withdraw";

    /**
     * Set only by the first constructor; its presence selects the process path.
     */
    private String businessKey;
    private String operationName;
    /**
     * Set only by the second constructor: the history id of the handled task, with an optional
     * execution to restore at.
     */
    private Long hitaskId;
    private Long executionId;

    public WithdrawTaskCmd(String businessKey, String operationName) {
        this.businessKey = businessKey;
        this.operationName = operationName;
    }

    public WithdrawTaskCmd(Long hitaskId, Long executionId) {
        this.hitaskId = hitaskId;
        this.executionId = executionId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (WfUtils.isNotEmpty(businessKey)) {
            withdrawProcess(commandContext);
        } else {
            withdrawTask(commandContext);
        }
        return null;
    }

    private void withdrawProcess(CommandContext commandContext) {
        Long procInstId = new GetNotWithdrawProcInstIdByBusKeyCmd(businessKey).execute(commandContext);
        // No withdrawable process: the flow-over text is thrown.
        if (procInstId == null) {
            throw new KDException(WFErrorCode.canNotWithdraw(), WFMultiLangConstants.flowOverText());
        }
        for (CommentEntity comment : commandContext
                .getCommentEntityManager().findCommentsByProcessInstanceId(procInstId)) {
            // Any comment of type "comment" on the process means someone handled it, so the whole
            // withdraw is refused before anything is deleted.
            if ("comment".equals(comment.getType())) {
                throw handledAfter();
            }
        }
        commandContext.getMessageService().deleteProcessIntacne(procInstId);
        // The operation name is the delete reason; without one the reason is "withdraw".
        commandContext.getExecutionEntityManager().deleteProcessInstance(procInstId,
                WfUtils.isNotEmpty(operationName) ? operationName : WITHDRAW, true);
    }

    private void withdrawTask(CommandContext commandContext) {
        HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(hitaskId);
        // A history task with no end time was never completed, so there is nothing to take back
        // from it.
        if (hiTask == null || hiTask.getEndTime() == null) {
            throw new KDException(WFErrorCode.canNotWithdraw(),
                    ResManager.loadKDString("任务不存在或尚未处理，不能撤回。", "WithdrawTaskCmd_1", "bos-wf-engine"));
        }
        TaskEntityManager taskManager = commandContext.getTaskEntityManager();
        HistoricActivityInstanceEntityManager activityManager = commandContext
                .getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity activity = activityManager.findActivityByTaskId(hitaskId);
        List<HistoricActivityInstanceEntity> passed = new ArrayList<>();
        List<TaskEntity> nextTasks = new ArrayList<>();
        // Without an activity record no next task is collected, and the emptiness check below
        // refuses the withdraw.
        if (activity != null) {
            collectNextTasks(commandContext, activity, passed, nextTasks);
        }
        // Also refused when the walk reaches no task at all.
        if (nextTasks.isEmpty()) {
            throw handledAfter();
        }
        // The given execution takes precedence over the history task's own execution.
        Long restoredExecutionId = WfUtils.isNotEmpty(executionId) ? executionId : hiTask.getExecutionId();
        for (TaskEntity task : nextTasks) {
            // Each reached task's to-do is deleted first, then the task itself.
            UpgradeWithdrawTaskCmd.deleteToDoMsg(commandContext, task);
            taskManager.deleteTask(task, WITHDRAW, false, true);
            // a branch the completion opened beside the task's own execution goes with its task
            if (!restoredExecutionId.equals(task.getExecutionId())) {
                ExecutionEntity branch = commandContext.getExecutionEntityManager().findById(task.getExecutionId());
                if (branch != null) {
                    commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(branch, WITHDRAW, false);
                }
            }
        }
        // The flow and node records collected on the walk are deleted only after all the reached
        // tasks are gone.
        for (HistoricActivityInstanceEntity record : passed) {
            activityManager.delete(record);
        }
        // Clearing the end time and the duration reopens the history task.
        hiTask.setEndTime(null);
        hiTask.setDurationInMillis(0L);
        commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
        if (activity != null) {
            // The activity loses its target and end time so it no longer records the move onward.
            activity.setTargetElementId(null);
            activity.setEndTime(null);
            activity.setDurationInMillis(0L);
            activityManager.update(activity);
        }
        // The execution, if it still exists, is pointed at the task's node, activity record and
        // task id again before the task is recovered.
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(restoredExecutionId);
        if (execution != null) {
            execution.setActivityId(hiTask.getTaskDefinitionKey());
            execution.setCurrentActInstId(activity == null ? null : activity.getId());
            execution.setCurrentTaskId(hiTask.getId());
        }
        taskManager.recoverTask(hiTask);
        // Last, the handled to-do is replaced by a new one for the restored task.
        commandContext.getMessageService().deleteDealToDoAndCreateToDo(hiTask.getId());
    }

    /**
     * The tasks the completion at the activity reached, along the flows taken from it and through
     * the nodes without a task passed on the way (all these records are collected); a task reached
     * that is handled already, or commented on, stops the withdraw.
     */
    private void collectNextTasks(CommandContext commandContext, HistoricActivityInstanceEntity from,
            List<HistoricActivityInstanceEntity> passed, List<TaskEntity> nextTasks) {
        HistoricActivityInstanceEntityManager activityManager = commandContext
                .getHistoricActivityInstanceEntityManager();
        // Every outgoing flow record of the activity is collected; a flow with no target, or a
        // target that is not found, is kept but ends that branch.
        for (HistoricActivityInstanceEntity flow : activityManager.findBySourceId(from.getProcessInstanceId(),
                from.getId())) {
            passed.add(flow);
            HistoricActivityInstanceEntity next = WfUtils.isEmpty(flow.getTargetElementId()) ? null
                    : activityManager.findById(flow.getTargetElementId());
            if (next == null) {
                continue;
            }
            passed.add(next);
            // A node without a task is passed through by recursion. For example, the chain
            // activity → flow → taskless node → flow → task node collects both flows and both
            // nodes, and adds the task.
            if (WfUtils.isEmpty(next.getTaskId())) {
                collectNextTasks(commandContext, next, passed, nextTasks);
                continue;
            }
            TaskEntity task = commandContext.getTaskEntityManager().findById(next.getTaskId());
            // A reached task that no longer exists, or that already has a "comment", stops the
            // whole withdraw by exception, even if other branches are untouched.
            if (task == null || !commandContext.getCommentEntityManager()
                    .findCommentsByTaskIdAndType(task.getId(), "comment").isEmpty()) {
                throw handledAfter();
            }
            nextTasks.add(task);
        }
    }

    /**
     * One message serves every refusal caused by later handling, on both paths.
     */
    private KDException handledAfter() {
        return new KDException(WFErrorCode.canNotWithdraw(),
                ResManager.loadKDString("后续任务已处理，不允许撤回。", "WithdrawTaskCmd_2", "bos-wf-engine"));
    }
}
