/*
 * Fetches at most one page of due timer jobs from the timer job manager. Each job is then stamped
 * with this executor's lock owner, a lock expiry and the pre-executing state, and saved at once.
 * The expiry is the engine clock's current time plus the configured async job lock time. The
 * stamped jobs are returned for the executor to go on with.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

/**
 * Takes the due timer jobs and locks them for this executor, so that another node does not move
 * the same jobs.
 */
public class AcquireTimerJobsCmd implements Command<List<TimerJobEntity>> {
    private static Log logger = LogFactory.getLog(AcquireTimerJobsCmd.class);
    /**
     * Page size of one acquisition; due jobs beyond the first 50 wait for a later run.
     */
    private static final int MAX_TIMER_JOBS_PER_ACQUISITION = 50;
    private final AsyncExecutor asyncExecutor;

    public AcquireTimerJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<TimerJobEntity> execute(CommandContext commandContext) {
        List<TimerJobEntity> due = commandContext.getTimerJobEntityManager()
                .findTimerJobsToExecute(new Page(0, MAX_TIMER_JOBS_PER_ACQUISITION));
        List<TimerJobEntity> acquired = new ArrayList<>(due.size());
        ProcessEngineConfigurationImpl configuration = asyncExecutor.getProcessEngineConfiguration();
        // Minutes become milliseconds in long arithmetic: with a lock time of 5 minutes and a
        // clock at t, the lock ends at t + 300000 ms. All jobs of this run share the same expiry.
        Date lockExpirationTime = new Date(configuration.getClock().getCurrentTime().getTime()
                + configuration.getAsyncJobLockTimeInMinutes() * 60000L);
        for (TimerJobEntity job : due) {
            job.setLockExpirationTime(lockExpirationTime);
            job.setLockOwnerId(asyncExecutor.getLockOwner());
            job.setState(JobStateEnum.PREEXECUTING.getNumber());
            // Each job is saved on its own right after stamping, so every saved job carries owner,
            // expiry and state together.
            SaveServiceHelper.save(new DynamicObject[] { job.getDynamicObject() });
            acquired.add(job);
        }
        logger.info(String.format("acquired %s timer jobs", acquired.size()));
        return acquired;
    }
}
