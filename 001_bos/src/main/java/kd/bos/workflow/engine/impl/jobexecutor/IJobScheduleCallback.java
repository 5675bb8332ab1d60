/*
 * A single no-argument yes-or-no check; implementations hold whatever state it needs.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * Asked when an async job is about to be scheduled: the job is scheduled only if it says yes.
 */
public interface IJobScheduleCallback {

    boolean isValidate();
}
