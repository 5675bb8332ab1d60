package kd.bos.bec.engine.servicehanler;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs the work of one event-center job type.
 */
public interface EvtJobHandler {

    String getType();

    default void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        throw new WFException(WFErrorCode.engineError(), "job handler " + getType() + " runs no event-center jobs");
    }
}
