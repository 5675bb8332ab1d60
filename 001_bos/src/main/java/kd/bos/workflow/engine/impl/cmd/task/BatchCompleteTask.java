/*
 * Two constructors feed the parent. One passes the id array and the compensation flag through. The
 * other parses a comma-separated id string with toIds and passes the verify flag with a null third
 * argument.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Completes tasks in a batch the way BatchComplateCustomTasksCmd does; with compensation, tasks
 * finished by the compensation job.
 */
public class BatchCompleteTask extends BatchComplateCustomTasksCmd {

    public BatchCompleteTask(Long[] taskIds, Long userId, boolean compensation, Map<String, Object> variables) {
        super(taskIds, userId, compensation, variables);
    }

    /**
     * The task ids separated by commas, for example "12,15".
     */
    public BatchCompleteTask(String taskIds, Long userId, boolean verify, Map<String, Object> variables) {
        super(toIds(taskIds), userId, null, verify, variables);
    }

    private static List<Long> toIds(String taskIds) {
        List<Long> ids = new ArrayList<>();
        // Blank pieces are skipped and each id is trimmed, so "12, ,15 " gives 12 and 15; a piece
        // that is not a number throws NumberFormatException.
        for (String id : taskIds.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }
}
