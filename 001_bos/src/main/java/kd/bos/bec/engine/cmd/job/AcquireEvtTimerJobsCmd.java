/*
 * Runs as an engine command. It asks the context's event job manager for at most fifty due timer
 * jobs, then puts this executor's lock on each one, marks it pre-executing and saves it, one job
 * at a time. Only jobs whose save returned are added to the result. A save that throws ends the
 * loop, and the exception leaves execute, so no list is returned.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * Takes the due event timer jobs and locks them for this executor, so that another node does not
 * move the same jobs.
 */
public class AcquireEvtTimerJobsCmd implements Command<List<EvtTimerJobEntity>> {
    private static Log logger = LogFactory.getLog(AcquireEvtTimerJobsCmd.class);
    /**
     * Page(0, 50) asks for the first fifty rows, so any further due jobs stay unlocked for a later
     * acquisition to pick up.
     */
    private static final int MAX_TIMER_JOBS_PER_ACQUISITION = 50;
    private final AsyncExecutor asyncExecutor;

    public AcquireEvtTimerJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<EvtTimerJobEntity> execute(CommandContext commandContext) {
        List<EvtTimerJobEntity> due = commandContext.getEvtJobManager()
                .findEvtTimerJobsToExecute(new Page(0, MAX_TIMER_JOBS_PER_ACQUISITION));
        // Sized to the fetched count. It ends equal to due, in the same order, when every save
        // succeeds.
        List<EvtTimerJobEntity> acquired = new ArrayList<>(due.size());
        for (EvtTimerJobEntity job : due) {
            JobUtil.setJobLockProperty(job, asyncExecutor.getProcessEngineConfiguration(), asyncExecutor);
            job.setState(JobStateEnum.PREEXECUTING.getNumber());
            // The save writes the job's dynamic object, so the lock and the state set just above
            // must already be on it when this line runs.
            SaveServiceHelper.save(new DynamicObject[] { job.getDynamicObject() });
            acquired.add(job);
        }
        logger.info(String.format("acquired %s event timer jobs", acquired.size()));
        return acquired;
    }
}
