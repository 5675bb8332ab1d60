/*
 * Sets one suspension state on a process instance, then on every other execution of that instance
 * and on each of its tasks, saving each through its manager. It then moves the instance's jobs:
 * timer jobs go into suspended jobs when the new state is the suspended one, and suspended jobs
 * are reactivated for any other state. Subclasses choose the target through getNewState and may
 * wrap execute to do more before or after it. A missing id or instance throws
 * IllegalArgumentException.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Moves a process instance, all its executions and its tasks into one suspension state; a suspended
 * instance's timer jobs wait among the suspended jobs, which its activation gives back. An
 * instance already in that state is left as it is.
 */
public abstract class AbstractSetProcessInstanceStateCmd implements Command<Void> {

    /**
     * The instance whose state changes; a null value is rejected only when execute runs, not at
     * construction.
     */
    protected final Long processInstanceId;

    protected AbstractSetProcessInstanceStateCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    protected abstract SuspensionState getNewState();

    @Override
    public Void execute(CommandContext commandContext) {
        if (processInstanceId == null) {
            throw new IllegalArgumentException("processInstanceId is null");
        }
        ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
        ExecutionEntity processInstance = executionManager.findById(processInstanceId);
        if (processInstance == null) {
            throw new IllegalArgumentException("no process instance " + processInstanceId);
        }
        // The state code is compared as a string with the instance's stored code, so an instance
        // already in the target state returns before any execution, task or job is touched, and
        // repeating the command changes nothing.
        String state = getNewState().getStateCode();
        if (state.equals(processInstance.getSuspensionState())) {
            return null;
        }
        processInstance.setSuspensionState(state);
        executionManager.update(processInstance);
        // The second filter leaves out the row whose id is the instance's own id, which was
        // already updated above.
        List<ExecutionEntity> executions = executionManager.findByQueryFilters(
                new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId), new QFilter("id", "!=", processInstanceId)});
        for (ExecutionEntity execution : executions) {
            execution.setSuspensionState(state);
            executionManager.update(execution);
        }
        for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId)) {
            task.setSuspensionState(state);
            commandContext.getTaskEntityManager().update(task);
        }
        // Any state other than the suspended one, such as active, takes the else branch and
        // reactivates the suspended jobs.
        if (ManagementConstants.SUSPENDED.getStateCode().equals(state)) {
            for (TimerJobEntity timerJob : commandContext.getTimerJobEntityManager().findJobsByProcessInstanceId(processInstanceId)) {
                commandContext.getJobManager().moveJobToSuspendedJob(timerJob);
            }
        } else {
            for (SuspendedJobEntity suspendedJob : commandContext.getSuspendedJobEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId)})) {
                commandContext.getJobManager().activateSuspendedJob(suspendedJob);
            }
        }
        return null;
    }
}
