/*
 * Built with the job it reports on and hooked to a command context's close callbacks. Only closed
 * does work: it looks up a JobHandleStrategy by the job's source and job type and calls
 * notifyJobFinished. closing and closeFailure are empty. A job whose source and type have no
 * strategy is skipped without notice.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Once the command that handled a job has committed, tells the store the job came from that the
 * job has finished. Nothing is told when the command failed.
 */
public class JobFinishNotification implements CommandContextCloseListener {

    private final ExecuteJob job;

    public JobFinishNotification(ExecuteJob job) {
        this.job = job;
    }

    @Override
    public void closing(CommandContext commandContext) {
    }

    @Override
    public void closed(CommandContext commandContext) {
        JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), job.getJobType());
        if (strategy != null) {
            strategy.notifyJobFinished(job);
        }
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
    }
}
