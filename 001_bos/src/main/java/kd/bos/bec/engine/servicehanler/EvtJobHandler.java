/*
 * Handlers are looked up by getType, and overriding execute is optional. A handler that does not
 * override it throws UnsupportedOperationException naming its type, so an event job sent to it
 * fails instead of being skipped silently.
 */
package kd.bos.bec.engine.servicehanler;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * A handler of event center jobs, found by the job's handler type. The handlers of workflow jobs
 * share the base class and do not run event jobs.
 */
public interface EvtJobHandler {
    String getType();

    default void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        throw new UnsupportedOperationException(String.format("job handler [%s] does not run event jobs", getType()));
    }
}
