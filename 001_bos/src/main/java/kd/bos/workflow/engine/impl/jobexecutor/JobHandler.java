package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Runs the work of one job type; the engine picks the handler by the job's handler type.
 */
public interface JobHandler {

    String getType();

    void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext);
}
