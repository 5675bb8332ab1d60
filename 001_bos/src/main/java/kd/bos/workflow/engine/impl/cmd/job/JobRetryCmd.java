/*
 * Handles a failed job inside the error-handling command base. After the job status update, an
 * event job is handed to its subscription's error strategy; any other job is either retried as a
 * timer job or moved to the dead letters. The tries left are the job's own count, capped by what
 * the error strategy still allows.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Date;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 * Handles a failed job: while tries are left it becomes a timer job due after the wait between
 * tries, with one try less; with none left it moves to the dead letters. An event job follows the
 * error strategy of its subscription.
 */
public class JobRetryCmd extends JobErrorHandleCmd {

    /** Wait between tries, in seconds, when the strategy does not give one. */
    private static final int DEFAULT_RETRY_INTERVAL = 10;

    public JobRetryCmd(ExecuteJob job, Throwable exception, ErrorHandlerStrategy strategy) {
        super(job, exception, strategy);
    }

    @Override
    protected AbstractJobEntity innerExecute(CommandContext commandContext, ILocalJobHandleStrategy strategy) {
        // The status update runs first for every job, event jobs included.
        updateJobStatus(commandContext, strategy);
        if (job instanceof EvtJobEntity) {
            // an event job follows the error strategy of its subscription (retry, do nothing or dead letter)
            Map<?, ?> config = SerializationUtils.fromJsonString(job.getJobHandlerConfiguration(), Map.class);
            job.setExceptionMessage(getExceptionMsg());
            return ExceptionUtil.handleEventJobStrategy(commandContext, (EvtJobEntity) job, exception,
                    config == null ? null : (String) config.get("errorStrategy"));
        }
        JobManager jobManager = commandContext.getJobManager();
        int retries = job.getRetries();
        if (errorStrategy != null && errorStrategy.getRetries() >= 0) {
            // The strategy's retries minus the tries already used cap the count: job retries 3,
            // strategy retries 5 with 4 used gives min(3, 1) = 1. A negative strategy retry count
            // leaves the job's own count.
            retries = Math.min(retries, errorStrategy.getRetries() - errorStrategy.getRetryTimes());
        }
        // A count of 1 or less moves the job to dead letters now; a count of 2 gives one more
        // timer run with 1 left, so a failure of that run ends in dead letters.
        if (retries <= 1) {
            job.setExceptionMessage(getExceptionMsg());
            return jobManager.moveJobToDeadLetterJob(job, exception);
        }
        // The strategy's interval is used only when it is positive; otherwise 10 seconds.
        int interval = errorStrategy != null && errorStrategy.getRetryInterval() > 0 ? errorStrategy.getRetryInterval()
                : DEFAULT_RETRY_INTERVAL;
        job.setRetries(retries - 1);
        job.setExceptionMessage(getExceptionMsg());
        // The due date is the engine clock plus the interval, in long arithmetic: with 30 seconds
        // the job is due 30000 ms after now.
        job.setDuedate(new Date(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime().getTime()
                + interval * 1000L));
        // The job becomes a timer job carrying its lowered retries, message and new due date.
        return jobManager.moveJobToTimerJob(job);
    }
}
