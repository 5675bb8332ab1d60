/*
 * Common supertype of task listeners, with a static helper naming the task events.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Arrays;
import java.util.List;

/**
 * Common type of the task listeners a listener factory makes for a node.
 */
public interface BaseTaskListener {

    /**
     * The task events a run listener can be registered for (the engine fires them through
     * executeTaskListeners/executeAfterTaskListeners); "complete" is not among them.
     */
    static List<String> getAllTaskEvts() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove names. Each
        // call builds a new list.
        return Arrays.asList("approverModify", "afterCreate", "afterTransfer", "afterCoordReq",
                "afterCoordReply", "afterCoordCancel");
    }
}
