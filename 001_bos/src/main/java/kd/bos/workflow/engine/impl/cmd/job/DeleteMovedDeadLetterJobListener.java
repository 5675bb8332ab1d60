/*
 * Runs as a command context close listener: once the context closes, it deletes the given dead
 * letter job ids, first from the language table and then from the main table.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Arrays;
import java.util.List;

import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;

/**
 * Deletes the dead-letter jobs (and their language rows) once the command that copied them to the
 * failed jobs has closed.
 */
public class DeleteMovedDeadLetterJobListener extends DefaultCommandContextCloseListener {

    private final List<Object> jobIds;

    public DeleteMovedDeadLetterJobListener(Object[] jobIds) {
        super("deleteMovedDeadLetterJob");
        // Arrays.asList wraps the given array without copying it, so later changes to the caller's
        // array show in this list.
        this.jobIds = Arrays.asList(jobIds);
    }

    @Override
    public void closed(CommandContext commandContext) {
        // The language rows go first; both deletes split the ids into IN lists of at most 500 ids
        // each.
        WfDBUtils.executeBatchDeleteByIn("DELETE FROM T_WF_DEADLETTERJOB_L WHERE FID IN (?)", jobIds, 500, true);
        WfDBUtils.executeBatchDeleteByIn("DELETE FROM T_WF_DEADLETTERJOB WHERE FID IN (?)", jobIds, 500, true);
    }
}
