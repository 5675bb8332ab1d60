/*
 * Each run asks the engine, through AcquireTimerJobsCmd, for the due timer jobs, turns them into
 * executable jobs under a cluster-wide lock and sends those. It then asks, through AcquireJobsCmd,
 * for the expired jobs and sends them too. Both acquisitions use the engine's AsyncExecutor, and
 * the acquisitions and the move are separate executor calls made in that order.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.AcquireJobsCmd;
import kd.bos.workflow.engine.impl.cmd.job.AcquireTimerJobsCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

/**
 * The scheduled task that runs the engine's jobs again: the due timer jobs (failed jobs waiting
 * for their next try, timers) become executable jobs and are sent, and the jobs whose lock ran
 * out before they finished are sent again.
 */
public class AcquireTimerJobsTask extends AbstractTask {
    private static Log log = LogFactory.getLog(AcquireTimerJobsTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        // Nothing to do until the process engine is initialized.
        if (!ProcessEngines.isInitialized()) {
            return;
        }
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        AsyncExecutor asyncExecutor = configuration.getAsyncExecutor();
        CommandExecutor commandExecutor = configuration.getCommandExecutor();
        List<TimerJobEntity> timerJobs = commandExecutor.execute(new AcquireTimerJobsCmd(asyncExecutor));
        // Skips the lock and the move when nothing is due; the expired jobs below are still
        // acquired.
        if (!timerJobs.isEmpty()) {
            JobUtil.sendJobToMQ(moveToExecutableJobs(configuration, commandExecutor, timerJobs));
        }
        List<JobEntity> expiredJobs = commandExecutor.execute(new AcquireJobsCmd(asyncExecutor));
        log.info(String.format("%s timer jobs moved, %s expired jobs sent again", timerJobs.size(), expiredJobs.size()));
        // Called even when the list is empty.
        JobUtil.sendJobToMQ(expiredJobs);
    }

    private List<JobEntity> moveToExecutableJobs(ProcessEngineConfigurationImpl configuration,
            CommandExecutor commandExecutor, List<TimerJobEntity> timerJobs) {
        // Filled inside the command below; it stays empty when the lock is not taken, so the
        // caller then sends nothing.
        List<JobEntity> jobs = new ArrayList<>(timerJobs.size());
        try (DLock lock = DLock.create("wf/movetimerJobsToExecute", "move timerJobs to executableJob").fastMode()) {
            // Without the cluster-wide lock the jobs stay for the next run.
            if (lock.tryLock(60 * 1000L)) {
                // All moves of the batch run in one command while the lock is held, so only one
                // node moves timer jobs at a time; tryLock waits up to 60 * 1000 = 60000 ms for
                // it.
                commandExecutor.execute(commandContext -> {
                    for (TimerJobEntity timerJob : timerJobs) {
                        // Each call returns the new executable job, and that job, not the timer
                        // job, is what gets sent.
                        jobs.add(configuration.getJobManager().moveTimerJobToExecutableJob(timerJob));
                    }
                    return null;
                });
            }
        }
        return jobs;
    }
}
