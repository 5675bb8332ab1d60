/*
 * Turns every failure, whatever the exception, into a JobRetryCmd built from the job and its
 * exception, with null as the third argument.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.cmd.job.JobRetryCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class DefaultFailedJobCommandFactory implements FailedJobCommandFactory {

    @Override
    public Command<Object> getCommand(ExecuteJob job, Throwable exception) {
        return new JobRetryCmd(job, exception, null);
    }
}
