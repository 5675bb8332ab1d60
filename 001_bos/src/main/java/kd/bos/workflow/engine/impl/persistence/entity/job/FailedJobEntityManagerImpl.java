/*
 * Builds one parameterised INSERT into T_WF_FAILEDJOB for each job row. Both public methods go
 * through insert, which always fills four leading columns and then copies each listed column from
 * the row under the same name. Timer jobs copy only the common columns; dead-letter jobs copy the
 * common columns followed by the dead-letter ones.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Writes a failed job per copied job: the job's own columns, the kind of job it came from
 * (FJOBTYPE "timer" or "deadLetter", its id in FJOBID) and when it was moved (FOCCURRENCETIME, which
 * the failed-job clean-up reads).
 */
public class FailedJobEntityManagerImpl implements FailedJobEntityManager {

    /**
     * Each name is read from the source row and written under the same name, so it must exist in
     * both the job table and T_WF_FAILEDJOB.
     */
    private static final String[] COMMON_FIELDS = {"FBUSINESSKEY", "FEXECUTIONID", "FPROCESSINSTANCEID", "FPROCDEFID",
        "FELEMENTID", "FOPERATION", "FENTITYNUMBER", "FTYPE", "FHANDLERTYPE", "FHANDLERCFG", "FROOTTRACENO",
        "FEXCEPTIONMSG", "FCREATEDATE", "FBIZTRACENO"};

    /**
     * Extra columns copied only for dead-letter rows, after COMMON_FIELDS.
     */
    private static final String[] DEADLETTER_FIELDS = {"FSOLUTION", "FERRORCODE", "FERRORTYPE", "FEXCEPTIONSTACKMSG",
        "FNAME", "FENTRABILLNAME", "FSUBJECT", "FELEMENTNAME"};

    @Override
    public void createFailedJobByTimerJob(Row timerJob) {
        insert(timerJob, "timer", COMMON_FIELDS);
    }

    @Override
    public void createFailedJobByDeadLetterJob(Row deadLetterJob) {
        // Concatenates the lists into 14 + 8 = 22 names, common first. The order only has to line
        // up between columns and params, which insert keeps.
        String[] fields = new String[COMMON_FIELDS.length + DEADLETTER_FIELDS.length];
        System.arraycopy(COMMON_FIELDS, 0, fields, 0, COMMON_FIELDS.length);
        System.arraycopy(DEADLETTER_FIELDS, 0, fields, COMMON_FIELDS.length, DEADLETTER_FIELDS.length);
        insert(deadLetterJob, "deadLetter", fields);
    }

    private void insert(Row job, String jobType, String[] fields) {
        StringBuilder columns = new StringBuilder("FID, FJOBID, FJOBTYPE, FOCCURRENCETIME");
        StringBuilder marks = new StringBuilder("?, ?, ?, ?");
        // Four fixed slots plus one per field: a dead-letter copy binds 4 + 22 = 26 values, a
        // timer copy 4 + 14 = 18.
        Object[] params = new Object[fields.length + 4];
        // A new key for the failed job; the source job's FID goes to FJOBID instead.
        params[0] = DBServiceHelper.genGlobalLongId();
        params[1] = job.getLong("FID");
        params[2] = jobType;
        params[3] = new Date();
        // Column name, placeholder and value advance together, so field i lands in params[i + 4],
        // matching its ? position.
        for (int i = 0; i < fields.length; i++) {
            columns.append(", ").append(fields[i]);
            marks.append(", ?");
            params[i + 4] = job.get(fields[i]);
        }
        // Runs on the workflow route, with one bind value per placeholder.
        DB.execute(DBRoute.workflow, "INSERT INTO T_WF_FAILEDJOB (" + columns + ") VALUES (" + marks + ")", params);
    }
}
