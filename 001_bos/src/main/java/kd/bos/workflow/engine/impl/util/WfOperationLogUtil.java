package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;

/**
 * Records what was done to tasks and processes in the operation log.
 */
public class WfOperationLogUtil {

    private WfOperationLogUtil() {
    }

    public static void recordOperationLog(CommandContext commandContext, OperationLogEntity operationLog) {
        commandContext.getOperationLogEntityManager().insert(operationLog);
    }
}
