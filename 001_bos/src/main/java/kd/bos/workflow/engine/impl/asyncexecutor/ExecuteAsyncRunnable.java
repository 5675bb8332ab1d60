/*
 * Sends one ExecuteAsyncJobCmd through the engine's command executor under a config that requires
 * a new transaction, and routes any Throwable it raises to JobUtil.handleFailedJob together with
 * the same job and configuration. The two fields are set once in the constructor and only read by
 * run, so one instance serves one job.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ExecuteAsyncJobCmd;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobErrorHandleCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 * Runs one job on the calling thread: the job's command in its own command context and
 * transaction (also when the job is sent at once by a command closing), so that a failed attempt
 * leaves nothing of what it wrote; a failure is handed to the failed-job handling (retry or dead
 * letter) instead of being thrown.
 */
public class ExecuteAsyncRunnable implements Runnable {

    private static final Log log = LogFactory.getLog(ExecuteAsyncRunnable.class);

    /**
     * The job to run; its id also labels the error log line.
     */
    protected final ExecuteJob job;
    protected final ProcessEngineConfigurationImpl processEngineConfiguration;

    public ExecuteAsyncRunnable(ExecuteJob job, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.job = job;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public void run() {
        try {
            CommandExecutor commandExecutor = processEngineConfiguration.getCommandExecutor();
            // The command runs inside this call, so its own transaction has already ended by the
            // time the catch below starts.
            commandExecutor.execute(commandExecutor.getDefaultConfig().transactionRequiresNew(),
                    new ExecuteAsyncJobCmd(job));
        } catch (Throwable e) {
            log.error(String.format("job[%s] failed: %s", job.getId(), e.getMessage()));
            // Failure handling is called outside the failed command, so whatever it records is not
            // undone together with the job's writes.
            JobUtil.handleFailedJob(processEngineConfiguration, job, e);
        }
    }
}
