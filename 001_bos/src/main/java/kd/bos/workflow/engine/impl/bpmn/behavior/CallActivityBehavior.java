/*
 * execute parks the call activity: it creates a waiting child execution on the node, deactivates
 * the scope, and schedules a job that starts the called process. trigger is called on that waiting
 * child. It moves the child's local variables to the scope, removes the scope's children and
 * reactivates the scope before leaving through it.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * A call activity: a job starts the called process; a child of the execution waits for it and is
 * triggered on when the called process ends, and the execution leaves.
 */
public class CallActivityBehavior extends AbstractBpmnActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected CallActivity callActivity;

    public CallActivityBehavior(CallActivity callActivity) {
        this.callActivity = callActivity;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // a child of the call activity's execution waits for the called process; the execution stays inactive meanwhile
        // (JumpToNodeCmd, AbandonProcessCmd and SkipTaskAndContinueCmd find the called process there)
        ExecutionEntity waiting = Context.getCommandContext().getExecutionEntityManager().createChildExecution((ExecutionEntity) execution);
        waiting.setCurrentFlowElement(callActivity);
        waiting.setActivityName(((ExecutionEntity) execution).getActivityName()); // the node the bill's status names
        ((ExecutionEntity) execution).setActive(false);
        JobManager jobManager = Context.getCommandContext().getJobManager();
        // The called process is started by the scheduled job, not inside execute.
        jobManager.scheduleAsyncJob(jobManager.createStartCallActivityMessageJob(waiting, callActivity));
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        ExecutionEntity scope = ((ExecutionEntity) execution).getParent();
        // a move kept on the waiting execution (a jump or force terminate) is handed to the scope it leaves
        scope.setVariablesLocal(((ExecutionEntity) execution).getVariablesLocal());
        // Comes after the variable copy because the copied locals belong to the waiting child
        // removed here; without the copy they would be lost.
        Context.getCommandContext().getExecutionEntityManager().deleteChildrenExecutions(scope.getId());
        // Reactivated before leaving because execute left it inactive.
        scope.setActive(true);
        leaveByRightWay(scope);
    }
}
