/*
 * Tests the scheduled cleanup command against the workflow database: it inserts rows dated 40 and
 * 2 days back into the event log and job record tables, runs the command once through the engine's
 * executor, then reads back which ids remain in the 40170–40179 range.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import static kd.bos.workflow.engine.impl.EngineRunSupport.executor;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The scheduled cleanup of finished processes' data. */
class DeleteFinishedProcessDatasCmdTest {

    private static List<Long> ids(String table) {
        // The fixed id window keeps the check to this test's rows, and ordering by fid makes the
        // result comparable with Arrays.asList.
        return DB.query(DBRoute.workflow, "SELECT fid FROM " + table + " WHERE fid BETWEEN ? AND 40179 ORDER BY fid", new Object[] {40170L}, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /** The addressing messages of a bill that started no process go once out of the retention period; its recent ones stay. */
    @Test
    void theAddressingMessagesOfABillThatStartedNoProcessStayForTheRetentionPeriod() {
        startEngine("1");
        long now = System.currentTimeMillis();
        // 86,400,000 ms is one day; the long suffix matters because 40 days is 3,456,000,000 ms,
        // more than an int holds.
        Date old = new Date(now - 40 * 86_400_000L);
        Date recent = new Date(now - 2 * 86_400_000L);
        // Process instance 0 marks these event log rows as belonging to no process.
        DB.execute(DBRoute.workflow, "INSERT INTO t_wf_evtlog (fid, fbusinesskey, fjobtype, fprocinstid, ftimestamp) VALUES"
            + " (40170, '14323', 'address-process-event', 0, ?), (40171, '14323', 'address-process-event', 0, ?)", new Object[] {old, recent});
        DB.execute(DBRoute.workflow, "INSERT INTO t_wf_jobrecord (fid, fbusinesskey, fhandlertype, fstate, flockexptime, fcreatedate) VALUES"
            + " (40172, '14324', 'address-process-event', 'completed', ?, ?), (40173, '14324', 'address-process-event', 'completed', ?, ?)",
            new Object[] {old, old, recent, recent});

        executor().execute(new DeleteFinishedProcessDatasCmd());
        // Only the 2-day-old rows, 40171 and 40173, are expected to remain.
        assertEquals(Arrays.asList(40171L), ids("t_wf_evtlog"));
        assertEquals(Arrays.asList(40173L), ids("t_wf_jobrecord"));
    }
}
