/*
 * Moves a job with no tries left into the dead letter jobs through the job manager and returns the
 * new dead letter job. The flag given at construction decides whether the original job is deleted
 * here or left to the caller.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Last handling of a job without retries: it becomes a dead letter job. When the job lives in
 * another data route, the caller deletes it itself; else it is deleted here.
 */
public class DeadLetterJobLastHandleCmd implements Command<DeadLetterJobEntity> {

    private JobEntity job;
    private Throwable exception;
    private boolean deletedByCaller;

    public DeadLetterJobLastHandleCmd(JobEntity job, Throwable exception, boolean deletedByCaller) {
        this.job = job;
        this.exception = exception;
        this.deletedByCaller = deletedByCaller;
    }

    @Override
    public DeadLetterJobEntity execute(CommandContext commandContext) {
        // The dead letter job is made first, from the job and the exception; only after that is
        // the original removed.
        DeadLetterJobEntity deadJob = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
        // With deletedByCaller true nothing is deleted here, and the original job stays until the
        // caller removes it.
        if (!deletedByCaller) {
            commandContext.getJobEntityManager().delete(job);
        }
        return deadJob;
    }
}
