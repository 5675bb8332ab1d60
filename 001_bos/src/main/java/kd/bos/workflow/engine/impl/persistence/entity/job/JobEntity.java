/*
 * Adds to ExecuteJob access to the job's repeat settings, parsed into a RepeatJobModel.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * A job waiting for or under execution.
 */
public interface JobEntity extends ExecuteJob {

    RepeatJobModel getRepeatJobModel();
}
