package kd.bos.workflow.engine.impl.jobexecutor;

/** Asked when a job is about to be scheduled: the job is scheduled only if it is still valid. */
public interface IJobScheduleCallback {

    boolean isValidate();
}
