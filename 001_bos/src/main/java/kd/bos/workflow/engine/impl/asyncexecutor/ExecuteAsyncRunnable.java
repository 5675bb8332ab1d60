package kd.bos.workflow.engine.impl.asyncexecutor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ExecuteAsyncJobCmd;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobErrorHandleCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 * Runs one job in its own command. A job that fails is handled in a new transaction: with retries
 * left it waits as a timer job for its next try, else it becomes a dead-letter job.
 */
public class ExecuteAsyncRunnable implements Runnable {

    private static final Log log = LogFactory.getLog(ExecuteAsyncRunnable.class);

    protected final ExecuteJob job;
    protected final ProcessEngineConfigurationImpl processEngineConfiguration;

    public ExecuteAsyncRunnable(ExecuteJob job, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.job = job;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public void run() {
        try {
            processEngineConfiguration.getCommandExecutor().execute(new ExecuteAsyncJobCmd(job));
        } catch (Exception e) {
            log.error(String.format("job[%s] failed: %s", job.getId(), WfUtils.getExceptionStacktrace(e)));
            CommandConfig config = processEngineConfiguration.getCommandExecutor().getDefaultConfig()
                    .transactionRequiresNew();
            processEngineConfiguration.getCommandExecutor().execute(config,
                    new JobErrorHandleCmd(job, e, ExceptionUtil.getErrorHandleStrategy(job, e)) {
                        @Override
                        protected AbstractJobEntity innerExecute(CommandContext commandContext,
                                ILocalJobHandleStrategy strategy) {
                            int retries = job.getRetries() - 1;
                            job.setRetries(retries);
                            if (retries > 0) {
                                return commandContext.getJobManager().moveJobToTimerJob((AbstractJobEntity) job);
                            }
                            return commandContext.getJobManager().moveJobToDeadLetterJob((AbstractJobEntity) job, exception);
                        }
                    });
        }
    }
}
