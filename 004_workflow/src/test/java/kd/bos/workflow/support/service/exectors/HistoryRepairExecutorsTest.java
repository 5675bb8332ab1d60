/*
 * Exercises the workflow history repairs against the workflow database. Each test writes rows
 * through SaveServiceHelper or plain SQL, runs RepairApprovedDurationCmd through the engine's
 * executor or one of the repair executors, then reads the repaired columns back with single-value
 * queries. Most tests first turn the work calendar on as an application parameter row. A
 * HistoryRepairTaskParam is built with two numbers that bound one run's size and a map from
 * upper-case table name to a record id, or null. A run's state is FINISHED or null; null means
 * records are still left to repair.
 */
package kd.bos.workflow.support.service.exectors;

import static kd.bos.workflow.engine.impl.EngineRunSupport.executor;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.workcalendar.cmd.RepairApprovedDurationCmd;

/** Durations of finished tasks are worked out again and relations get the process instance of their task. */
class HistoryRepairExecutorsTest {

    /**
     * Reads the first column of the first row as a long, or -1 when the query returns no row. A
     * missing record therefore shows up as -1 in an assertion, distinct from a stored 0. The SQL
     * must take exactly one parameter.
     */
    private static long column(String sql, long id) {
        return DB.query(DBRoute.workflow, sql, new Object[] {id}, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    /** Starts the engine with the work calendar switched on, as the application parameter the engine reads. */
    private static void startWithWorkCalendar() {
        startEngine("1");
        // CREATE TABLE IF NOT EXISTS and MERGE by primary key make repeated calls harmless. Every
        // test that calls this ends up with the single row 1 set to TRUE.
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_bos_appparameter (fid BIGINT PRIMARY KEY, fappid VARCHAR, forgid BIGINT, fkey VARCHAR, fvalue BOOLEAN)");
        DB.execute(DBRoute.workflow, "MERGE INTO t_bos_appparameter VALUES (1, 'a479ec06000000ac', 0, 'isopenworkcalendar', TRUE)");
    }

    @Test
    void durationsAndRelationsAreRepaired() throws Exception {
        startWithWorkCalendar();
        // Only differences between dates are asserted, so the local time zone used by the parse
        // does not matter.
        Date created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-14 09:00:00");
        // Task 8801 ended 60 000 ms after it was created. Relation 8802 names that task with
        // process instance 0. Relation 8803 names task 123, for which no history row exists.
        SaveServiceHelper.save(new DynamicObject[] {
            row("wf_hitaskinst", 8801L, "processinstanceid", 8800L, "createdate", created, "endtime", new Date(created.getTime() + 60_000L)),
            row("wf_ruletaskrelation", 8802L, "taskid", 8801L, "processinstanceid", 0L),
            row("wf_ruletaskrelation", 8803L, "taskid", 123L, "processinstanceid", 0L)});

        // A one-second window that begins at the task's create date, so task 8801 falls inside it.
        boolean repaired = executor().execute(new RepairApprovedDurationCmd(created, new Date(created.getTime() + 1000L)));
        assertTrue(repaired);
        // 60 000 is endtime minus createdate in milliseconds, a one-minute approval.
        assertEquals(60_000L, column("SELECT fduration FROM t_wf_hitaskinst WHERE fid = ?", 8801L));
        // The map names the history task table with the id 8801 of the record written above.
        assertEquals(RepairTaskState.FINISHED, new RepairRealDurationExecutor().execute(new HistoryRepairTaskParam(1, 10,
            new HashMap<>(Collections.singletonMap("T_WF_HITASKINST", 8801L)))).getState());
        assertEquals(60_000L, column("SELECT frealduration FROM t_wf_hitaskinst WHERE fid = ?", 8801L));
        // without tables to repair the run does not finish
        assertEquals(null, new RepairRealDurationExecutor().execute(new HistoryRepairTaskParam(1, 10, new HashMap<>())).getState());

        // No table map is given to the relation repair.
        assertEquals(RepairTaskState.FINISHED, new RtrelationRepairTaskExecutor().execute(new HistoryRepairTaskParam(1, 10, null)).getState());
        // Relation 8802 takes process instance 8800 from its task 8801. Relation 8803 keeps 0
        // because its task 123 has no row to copy from.
        assertEquals(8800L, column("SELECT fprocinstid FROM t_wf_rtrelation WHERE fid = ?", 8802L));
        assertEquals(0L, column("SELECT fprocinstid FROM t_wf_rtrelation WHERE fid = ?", 8803L));
    }

    @Test
    void anUnfinishedTaskInTheRangeLeavesTheFinishedOnesRepaired() throws Exception {
        startWithWorkCalendar();
        Date created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-11-02 10:00:00");
        // Task 9737 has no endtime, so it is still open inside the same range as the finished task
        // 9736.
        SaveServiceHelper.save(new DynamicObject[] {
            row("wf_hitaskinst", 9736L, "processinstanceid", 9738L, "createdate", created, "endtime", new Date(created.getTime() + 60_000L)),
            row("wf_hitaskinst", 9737L, "processinstanceid", 9738L, "createdate", created)});

        // The command must still report success and repair the finished task despite the open one
        // beside it.
        assertTrue(executor().execute(new RepairApprovedDurationCmd(created, new Date(created.getTime() + 1000L))));
        assertEquals(60_000L, column("SELECT fduration FROM t_wf_hitaskinst WHERE fid = ?", 9736L));
    }

    @Test
    void aTableWithMoreFinishedRecordsThanOneRunTakesIsNotReportedFinished() throws Exception {
        startWithWorkCalendar();
        Date created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-11-03 10:00:00");
        Date ended = new Date(created.getTime() + 60_000L);
        // Two finished process instances created and ended at the same moments, so either could be
        // the one picked.
        SaveServiceHelper.save(new DynamicObject[] {
            row("wf_hiprocinst", 9739L, "createdate", created, "endtime", ended),
            row("wf_hiprocinst", 9740L, "createdate", created, "endtime", ended)});

        // one run takes 1 * 1 record, so the other is still to be repaired
        assertEquals(null, new RepairRealDurationExecutor().execute(new HistoryRepairTaskParam(1, 1,
            new HashMap<>(Collections.singletonMap("T_WF_HIPROCINST", 9740L)))).getState());
        // Record 9740, the id named in the map, is repaired in this run even though the run as a
        // whole is not finished.
        assertEquals(60_000L, column("SELECT frealduration FROM t_wf_hiprocinst WHERE fid = ?", 9740L));
    }

    /** Receivers that share the second ending a batch (one message to several users) get their message's fields too. */
    @Test
    void receiversSharingTheSecondThatEndsABatchAreRepairedToo() {
        startEngine("1");
        // Dividing and multiplying by 1000 drops the milliseconds, and the result is moved back
        // one day. For example 1 700 000 000 123 becomes 1 700 000 000 000, then minus 86 400 000.
        // The three receivers therefore share an identical whole-second create date, the boundary
        // case this test is about.
        Date sent = new Date(System.currentTimeMillis() / 1000 * 1000 - 86_400_000L);
        DB.execute(DBRoute.workflow, "INSERT INTO t_wf_message (fid, ftype, ftitle) VALUES (40160, 1, 'Leave'), (40161, 1, 'Claim')");
        // Receivers 40162 to 40164 belong to message 40160 and share the sent time. Receiver 40165
        // belongs to 40161 and is one hour later.
        DB.execute(DBRoute.workflow, "INSERT INTO t_wf_msgreceiver (fid, fmessageid, fcreatedate) VALUES (40162, 40160, ?), (40163, 40160, ?), (40164, 40160, ?),"
            + " (40165, 40161, ?)", new Object[] {sent, sent, sent, new Date(sent.getTime() + 3_600_000L)});

        // batches of three: the later receiver and two of the message's three, then the rest
        assertEquals(RepairTaskState.FINISHED, new RepairMsgReceiverExecutor().execute(new HistoryRepairTaskParam(5, 3, null)).getState());
        // All three receivers of message 40160 must have its title copied, including those that
        // fall past the batch boundary. The lower bound 40162 is passed as the parameter.
        assertEquals(3L, column("SELECT COUNT(*) FROM t_wf_msgreceiver WHERE fid BETWEEN ? AND 40164 AND ftitle = 'Leave'", 40162L));
    }
}
