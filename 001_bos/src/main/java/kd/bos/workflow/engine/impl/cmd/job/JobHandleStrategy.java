package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * How the jobs of one source (this system's database or another system) are read, updated and
 * removed while the job executor hands them out and runs them.
 */
public interface JobHandleStrategy {

    void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);

    void setSource(String source);

    /**
     * The job a dispatched message carries.
     */
    ExecuteJob extraMessageToJob(Map jsonObject);

    ExecuteJob findJob(Long id, boolean cache);

    /**
     * The jobs of the database whose lock has run out, to be dispatched again.
     */
    List<? extends ExecuteJob> findExpiredJobs(String dbKey);

    void updateJobState(ExecuteJob job, boolean cache);

    void updateJobErrorMsg(Long jobId, String error);

    void notifyJobFinished(ExecuteJob job);

    void deleteJob(ExecuteJob job);
}
