/*
 * getType is the key a handler is chosen by, so each handler returns its own constant. The default
 * execute throws WFException naming that type, so a handler that does not override it fails any
 * workflow job given to it.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs the work of one job type; the engine picks the handler by the job's handler type. Handlers
 * that share a base with the event center's handlers implement only the execute of their kind.
 */
public interface JobHandler {

    String getType();

    default void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        throw new WFException(WFErrorCode.engineError(), "job handler " + getType() + " runs no workflow jobs");
    }
}
