/*
 * Both methods register a HiTaskPresentAssigneeUpdater as a close listener on the given command
 * context, so nothing is written when they are called. updateActivityName only delegates to
 * updatePresentAssignee with null params, so both paths register the same kind of listener.
 */
package kd.bos.workflow.util.concurrent;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Schedules the updates of data that concurrent commands of one process write (the text of the
 * nodes and people a process is at): the value is computed and written when the command closes,
 * one writer at a time per process instance.
 */
public class ConcurrentDataUpdateUtil {

    private ConcurrentDataUpdateUtil() {
    }

    public static void updatePresentAssignee(ExecutionEntity execution, CommandContext commandContext,
            Map<String, Object> params) {
        // The key embeds the process instance id; for example instance 42 gives
        // "presentAssignee/42", so updates for the same instance share one key.
        String cacheKey = String.format("presentAssignee/%s", execution.getProcessInstanceId());
        // Each call adds another listener, and nothing here merges repeated calls made within one
        // command.
        commandContext.addCloseListener(new HiTaskPresentAssigneeUpdater(cacheKey, execution, params));
    }

    /**
     * After the node of the execution got a new name, the process's present-node text is written
     * again.
     */
    public static void updateActivityName(ExecutionEntity execution, CommandContext commandContext) {
        updatePresentAssignee(execution, commandContext, null);
    }
}
