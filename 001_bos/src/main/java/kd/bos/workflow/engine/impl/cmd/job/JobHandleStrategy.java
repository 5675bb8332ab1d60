/*
 * Each implementation is first given the engine configuration and a source name. It then turns job
 * messages into jobs, finds them, updates their state or error message, and deletes or finishes
 * them where they live.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * How the jobs of one source (the workflow's own store, another database route or another
 * system) are read and written: a job message is turned back into the job, and the job's state
 * and end are written where the job lives.
 */
public interface JobHandleStrategy {

    void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);

    void setSource(String source);

    /** The job a job message (its map form) stands for, or null. */
    ExecuteJob extraMessageToJob(Map jsonObject);

    /** Tells the store the job came from that it has finished. */
    void notifyJobFinished(ExecuteJob jobEntity);

    void deleteJob(ExecuteJob jobEntity);

    ExecuteJob findJob(Long id, boolean cache);

    /**
     * Jobs counted as expired for the given database key; an implementation with nothing to watch
     * returns an empty list.
     */
    List<? extends ExecuteJob> findExpiredJobs(String dbKey);

    void updateJobState(ExecuteJob job, boolean cache);

    void updateJobErrorMsg(Long jobId, String error);
}
