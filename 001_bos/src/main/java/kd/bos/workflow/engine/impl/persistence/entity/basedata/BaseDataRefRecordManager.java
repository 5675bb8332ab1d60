/*
 * Writes and clears rows of the base data reference table with direct SQL, and also keeps a list
 * of batch statements for one command. The clear and insert methods run at once on the workflow
 * route. Batch statements added through addBatchSQLInfo wait until the command context closes, run
 * in the order they were added, and are dropped on close or on failure. A null definition or
 * scheme id is stored and matched as 0, so writes and clears agree on rows that have no scheme.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

/**
 * The base data reference records (t_wf_basedatarefrecord) of one command: clears run at once,
 * queued batch inserts run when the command closes.
 */
public class BaseDataRefRecordManager implements CommandContextCloseListener {

    /** Properties of the rows that record the start-up condition of a process or of a scheme. */
    private static final String STARTUP_PROPERTIES = "('startUpCondition','schemaCondition')";

    /**
     * Filled by addBatchSQLInfo during a command and emptied by closing or closeFailure, so each
     * command sees only its own entries.
     */
    private final List<BatchSQLInfo> batchSQLInfos = new ArrayList<>();

    public void addBatchSQLInfo(BatchSQLInfo batchSQLInfo) {
        batchSQLInfos.add(batchSQLInfo);
    }

    /** Drops the records a process definition's settings made for the scheme (start-up conditions are kept). */
    public void clearBaseDataRefRecord(Long procDefId, Long schemeId) {
        // Rows whose property is null or is anything other than the two start-up values are
        // removed, including rows inserted with a null property, which are stored as a single
        // space.
        DB.execute(DBRoute.workflow, "DELETE FROM t_wf_basedatarefrecord WHERE fprocdefid = ? AND fschemeid = ?"
                + " AND (fproperty IS NULL OR fproperty NOT IN " + STARTUP_PROPERTIES + ")",
                new Object[] {zeroIfNull(procDefId), zeroIfNull(schemeId)});
    }

    /** Drops the records of the given type that the start-up condition of the process or scheme made. */
    public void clearSchemeCondRuleBaseDataRefRecord(Long procDefId, Long schemeId, String type) {
        // Each start-up condition type is cleared separately, so clearing one type leaves the
        // others.
        DB.execute(DBRoute.workflow, "DELETE FROM t_wf_basedatarefrecord WHERE fprocdefid = ? AND fschemeid = ?"
                + " AND ftype = ? AND fproperty IN " + STARTUP_PROPERTIES,
                new Object[] {zeroIfNull(procDefId), zeroIfNull(schemeId), type});
    }

    /**
     * The insert runs at once and is not queued. Null texts are written as a space (process
     * number, property) or as an empty string (activity id), and the value is written as text: 42
     * becomes "42".
     */
    public void insertBaseDataRefRecord(Long procDefId, Long schemeId, String type, long value, String activityId,
            String property, String procNum) {
        // The id comes from the ORM generator for the entity name, not from the table.
        long id = ORM.create().genLongId("wf_basedatarefrecord");
        DB.execute(DBRoute.workflow, "INSERT INTO t_wf_basedatarefrecord"
                + " (fid,fprocnum,fprocdefid,fschemeid,fvalue,ftype,factivityid,fproperty) VALUES (?,?,?,?,?,?,?,?)",
                new Object[] {id, procNum == null ? " " : procNum, zeroIfNull(procDefId), zeroIfNull(schemeId),
                    String.valueOf(value), type, activityId == null ? "" : activityId,
                    property == null ? " " : property});
    }

    private static Long zeroIfNull(Long id) {
        return id == null ? 0L : id;
    }

    /** Runs the queued inserts, in the order they were queued. */
    @Override
    public void closing(CommandContext commandContext) {
        // Entries with no parameter rows are skipped, so no empty batch is sent.
        for (BatchSQLInfo info : batchSQLInfos) {
            if (WfUtils.isNotEmptyForCollection(info.getParamsList())) {
                WfDBUtils.executeBatch(info.getSql(), info.getParamsList(), info.getBatchCount());
            }
        }
        // Cleared after running so a second close of the same listener does not run the batch
        // again.
        batchSQLInfos.clear();
    }

    @Override
    public void closed(CommandContext commandContext) {
    }

    /** A failed command writes none of its queued records. */
    @Override
    public void closeFailure(CommandContext commandContext) {
        // Dropping the list without running it means a failed command writes none of its queued
        // rows.
        batchSQLInfos.clear();
    }
}
