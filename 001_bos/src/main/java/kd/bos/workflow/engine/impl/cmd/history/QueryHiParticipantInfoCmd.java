/*
 * Runs one participant query per parameter row on the workflow database route and gathers every
 * matching FID into one list, in the order of the rows and then of each query's results.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The historic participants of the given process instances (each parameter row holds one process
 * instance id): one row {FID} per participant.
 */
public class QueryHiParticipantInfoCmd implements Command<List<Object[]>> {

    private static final String SQL = "SELECT FID FROM T_WF_HIPARTICIPANT WHERE FPROCINSTID = ?";

    private final List<Object[]> procInstIds;

    public QueryHiParticipantInfoCmd(List<Object[]> procInstIds) {
        this.procInstIds = procInstIds;
    }

    @Override
    public List<Object[]> execute(CommandContext commandContext) {
        List<Object[]> result = new ArrayList<>();
        // Each row is passed whole as the parameter array for the single placeholder, so each row
        // is expected to hold just the process instance id; an empty list gives an empty result
        // and runs no query.
        for (Object[] procInstId : procInstIds) {
            DB.query(DBRoute.workflow, SQL, procInstId, rs -> {
                while (rs.next()) {
                    // FID is read as a long and wrapped in a one-element row, so the result has
                    // the same Object[] shape as the input.
                    result.add(new Object[] {rs.getLong("FID")});
                }
                return null;
            });
        }
        return result;
    }
}
