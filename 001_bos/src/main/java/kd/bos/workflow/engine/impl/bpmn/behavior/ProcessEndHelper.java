/*
 * endBranch first closes the end event's activity record and deactivates the execution. It then
 * picks one of three outcomes from the executions still active around it: wait for sibling
 * branches, leave the enclosing sub-process, or end the instance. endProcessInstance closes the
 * instance's history, abandons called processes still open and deletes the runtime instance. For a
 * called process, it also writes a comment at the caller and plans the caller's execution. Both
 * methods take everything from the current command context.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.DeadLetterJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * Ends a branch of a process at an end event: the last branch of a sub-process makes the
 * sub-process leave; the last branch of the process ends the process instance, and the call activity
 * waiting for a called process goes on.
 */
final class ProcessEndHelper {

    private ProcessEndHelper() {
    }

    static void endBranch(DelegateExecution execution, String state) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        // the end event is reached and left at once
        commandContext.getHistoryManager().recordActivityEnd(executionEntity, null);
        executionEntity.setActive(false);
        ExecutionEntity parent = executionEntity.getParent();
        // Only a parent standing at a SubProcess is treated as a sub-process scope; any other
        // parent falls through to the process-wide check.
        if (parent != null && parent.getCurrentFlowElement() instanceof SubProcess) {
            // This branch is left out of the check; while others are active, it is only made
            // inactive, not deleted, and the sub-process waits.
            if (!hasActiveChild(executionEntityManager, parent, executionEntity)) {
                executionEntityManager.deleteExecutionAndRelatedData(executionEntity, null, false);
                // The last branch is deleted and the parent made active before its outgoing flows
                // are queued, with the same flag as FlowNodeActivityBehavior.leave.
                parent.setActive(true);
                Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(parent, true);
            }
            return;
        }
        Long processInstanceId = executionEntity.getProcessInstanceId();
        // Every execution of the instance is scanned, not only siblings; the process instance's
        // own execution, whose id equals the instance id, is skipped along with this one.
        for (ExecutionEntity other : executionEntityManager.findChildExecutionsByProcessInstanceId(processInstanceId)) {
            if (other.isActive() && !other.getId().equals(executionEntity.getId())
                    && !other.getId().equals(processInstanceId)) {
                // Another branch is still active: only this execution is deleted, and the instance
                // runs on.
                executionEntityManager.deleteExecutionAndRelatedData(executionEntity, null, false);
                return;
            }
        }
        // No other active execution: the whole instance ends with the given state.
        endProcessInstance(executionEntity, state);
    }

    /** Ends the whole process instance of the execution at its current node. */
    static void endProcessInstance(ExecutionEntity execution, String state) {
        CommandContext commandContext = Context.getCommandContext();
        Long processInstanceId = execution.getProcessInstanceId();
        // The state becomes the instance's event name, e.g. "end" from
        // NoneEndEventActivityBehavior.
        execution.getProcessInstance().setEventName(state);
        // the instance ends at the end node: with its event, the node's name is the instance's present handlers' text
        // (HiTaskPresentAssigneeUpdater), not the nodes its other branches stood on
        execution.getProcessInstance().setActivityName(execution.getActivityName());
        // Read while the instance still exists, before deleteProcessInstance below.
        ExecutionEntity superExecution = execution.getProcessInstance().getSuperExecution();
        // a terminated instance is recorded with end type "40", the code its readers take for terminated
        // (BpmnNodeValidator); they name no code for a normal end
        commandContext.getHistoryManager().recordProcessInstanceEnd(processInstanceId, execution.getCurrentActivityId(),
                null, "terminate".equals(state) ? "40" : null);
        // the processes it called and that still run end with it, terminated as AbandonProcessCmd ends a called process
        // (SkipTaskAndContinueCmd), each in turn ending the ones it called
        for (HistoricProcessInstanceEntity called : commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(new QFilter[] {
                new QFilter("superprocessinstanceid", "=", processInstanceId), new QFilter("endtime", "is null", null)})) {
            // Each called process is ended by its own command, run within this command context.
            new AbandonProcessCmd(called.getId(), null, "abortByParentProcessAbort").execute(commandContext);
        }
        // Runs after the history end and the called processes, so those are closed before the
        // runtime instance is deleted.
        commandContext.getExecutionEntityManager().deleteProcessInstance(processInstanceId, null, false);
        if (superExecution != null) {
            // the caller's approval record shows its call activity done, linked to the called process (ApprovalRecordCmd)
            CommentEntity comment = commandContext.getCommentEntityManager().create();
            comment.setType("comment");
            // Timestamped by the engine clock; its step is numbered within the caller's instance.
            comment.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
            comment.setProcessInstanceId(superExecution.getProcessInstanceId());
            comment.setActivityId(superExecution.getCurrentActivityId());
            comment.setStep(commandContext.getCommentEntityManager().calculateStep(superExecution.getProcessInstanceId()));
            comment.setSubProcessInstanceId(processInstanceId);
            commandContext.getCommentEntityManager().insert(comment);
            // the execution waiting at the call activity takes back the node's name it gave up while the called process
            // ran (SignalEventHandler): a caller held there has the node as its bill's status (GetBizProcessStatusCmd)
            superExecution.setActivityName(superExecution.getParent().getActivityName());
            // the call activity that called the process goes on (CallActivityBehavior.trigger)
            // (its instance activated first when the called one failing suspended it, as the called one's error hold
            // shows (DeadLetterJobHandler) while no hold by hand is open on it (SuspendProcessInstanceCmd, closed by its
            // activation); one held by hand stays held, the move kept among its suspended jobs)
            if (commandContext.getDurationDetailEntityManager().countByFilter("id", new QFilter[] {
                    new QFilter("processinstanceid", "=", processInstanceId),
                    new QFilter("type", "=", DeadLetterJobHandler.SUSPEND_TYPE)}, false) > 0
                    && commandContext.getDurationDetailEntityManager().countByFilter("id", new QFilter[] {
                    new QFilter("processinstanceid", "=", superExecution.getProcessInstanceId()),
                    new QFilter("type", "=", DurationDetailEntityManagerImpl.MANUALSUSPEND),
                    new QFilter("undosuspendtime", "is null", null)}, false) == 0) {
                // Activates the caller only when this instance has an error-suspend record and the
                // caller has no manual-suspend record with a null undosuspendtime.
                new ActivateProcessInstanceCmd(superExecution.getProcessInstanceId()).execute(commandContext);
            }
            // Planned in every case, after any activation above.
            commandContext.getTaskHelper().planExecutionOperationAsync(commandContext, superExecution);
        }
    }

    private static boolean hasActiveChild(ExecutionEntityManager executionEntityManager, ExecutionEntity parent,
            ExecutionEntity except) {
        // True at the first active child other than except; no children gives false.
        List<ExecutionEntity> children = executionEntityManager.findChildExecutionsByParentExecutionId(parent.getId());
        for (ExecutionEntity child : children) {
            if (child.isActive() && !child.getId().equals(except.getId())) {
                return true;
            }
        }
        return false;
    }
}
