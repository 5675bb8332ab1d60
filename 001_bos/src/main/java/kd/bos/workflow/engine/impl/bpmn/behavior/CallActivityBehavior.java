package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * A call activity: a job starts the called process; the execution waits and is triggered on when
 * the called process ends.
 */
public class CallActivityBehavior extends AbstractBpmnActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected CallActivity callActivity;

    public CallActivityBehavior(CallActivity callActivity) {
        this.callActivity = callActivity;
    }

    @Override
    public void execute(DelegateExecution execution) {
        JobManager jobManager = Context.getCommandContext().getJobManager();
        jobManager.scheduleAsyncJob(jobManager.createStartCallActivityMessageJob(execution, callActivity));
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        leaveByRightWay(execution);
    }
}
