/*
 * One method: given the failed job and the throwable it failed with, return the command to run
 * next.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Makes the command that handles a failed job: it either plans the job again or moves it to the
 * dead letters; the command returns the job in its new table.
 */
public interface FailedJobCommandFactory {

    Command<Object> getCommand(ExecuteJob job, Throwable exception);
}
