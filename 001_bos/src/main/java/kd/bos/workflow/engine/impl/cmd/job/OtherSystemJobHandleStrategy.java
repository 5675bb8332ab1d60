/*
 * Keeps jobs sent from another system in an in-memory map keyed by job id while they run. A
 * message is turned into a job and held; lookups and state or error updates go to the held copy;
 * finishing or deleting only drops it from the map. Nothing is written to the engine's stores and
 * no expired jobs are reported.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Jobs that another system sends over MQ: the message carries the whole job and the job lives in
 * that system, so here it is only held while it runs.
 */
public class OtherSystemJobHandleStrategy implements JobHandleStrategy {

    protected Log logger = LogFactory.getLog(getClass());

    /**
     * A concurrent map, so jobs can be added, read and removed from several threads without
     * outside locking.
     */
    private final Map<Long, ExecuteJob> runningJobs = new ConcurrentHashMap<>();

    /**
     * The name of the sending system, used only in the finish log line.
     */
    private String source;

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        // jobs of another system do not touch the engine's own stores
    }

    @Override
    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public ExecuteJob extraMessageToJob(Map jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // A job with no id is returned but not held, so later lookups and updates for it find
        // nothing.
        JobEntity job = JobUtil.extraToJobEntity(jsonObject);
        if (job != null && job.getId() != null) {
            // The request context is restored only when the job carries a handler configuration.
            if (WfUtils.isNotEmpty(job.getJobHandlerConfiguration())) {
                WfUtils.restoreRequestContext(job);
            }
            // A second message with the same id replaces the job already held.
            runningJobs.put(job.getId(), job);
        }
        return job;
    }

    @Override
    public void notifyJobFinished(ExecuteJob jobEntity) {
        logger.info(String.format("job[%s] of %s finished", jobEntity.getId(), source));
        // Finishing means only that the job is no longer held here.
        deleteJob(jobEntity);
    }

    @Override
    public void deleteJob(ExecuteJob jobEntity) {
        runningJobs.remove(jobEntity.getId());
    }

    @Override
    public ExecuteJob findJob(Long id, boolean cache) {
        // The cache flag is ignored: only held jobs are found, and a finished or unknown id gives
        // null.
        return runningJobs.get(id);
    }

    @Override
    public List<? extends ExecuteJob> findExpiredJobs(String dbKey) {
        // the sending system watches its own jobs
        return new ArrayList<>();
    }

    @Override
    public void updateJobState(ExecuteJob job, boolean cache) {
        ExecuteJob held = runningJobs.get(job.getId());
        // The state is copied only when the caller passes a different object than the one held;
        // with the same object nothing needs doing, and unknown ids are ignored.
        if (held != null && held != job) {
            held.setState(job.getState());
        }
    }

    @Override
    public void updateJobErrorMsg(Long jobId, String error) {
        ExecuteJob held = runningJobs.get(jobId);
        // An error message for a job that is not held is dropped.
        if (held != null) {
            held.setExceptionMessage(error);
        }
    }
}
