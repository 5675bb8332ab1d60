/*
 * Backs the support tool pages with direct engine and database work. testMQIsAvailable only
 * schedules a test job, and countIncompleteJobs counts wf_job rows. cleanHistoricalProcessesData
 * finds process instances in t_wf_hiprocinst by bill number or entity number and deletes their
 * rows table by table. searchSchJobList lists the schedule task runs of one job. All SQL runs on
 * the workflow route except the schedule query, which uses the base route.
 */
package kd.bos.workflow.support.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

public class WorkflowSupportToolServiceImpl implements WorkflowSupportToolService {

    private static final Log logger = LogFactory.getLog(WorkflowSupportToolServiceImpl.class);

    /**
     * This sourceFlag value switches cleaning from bill number to entity number; any other value,
     * or none, means bill number.
     */
    private static final String SOURCEFLAG_ENTITYNUMBER = "sourceflag_entitynumber";

    /** History tables of a process instance, each keyed by fprocinstid. */
    private static final String[] HISTORY_TABLES = {"t_wf_hitaskinst", "t_wf_hiactinst", "t_wf_hicomment",
        "t_wf_hivarinst", "t_wf_hiparticipant"};

    /** Runtime tables of a process instance, each keyed by fprocinstid. */
    private static final String[] RUNTIME_TABLES = {"t_wf_task", "t_wf_participant", "t_wf_execution"};

    /**
     * Runs a command that creates a test MQ job and schedules it for async handling. TRUE only
     * means scheduling raised no exception; whether the job was handled shows later in the cached
     * result that MyToDoTask polls.
     */
    @Override
    public Boolean testMQIsAvailable() {
        try {
            ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
            config.getCommandExecutor().execute(commandContext -> {
                JobEntity job = commandContext.getJobManager().createTestMQJob();
                commandContext.getJobManager().scheduleAsyncJob(job);
                return null;
            });
            return Boolean.TRUE;
        } catch (Exception e) {
            logger.error(String.format("send test job to mq failed: %s", WfUtils.getExceptionStacktrace(e)));
            return Boolean.FALSE;
        }
    }

    @Override
    public Long countIncompleteJobs(Map<String, Object> param) {
        Object jobState = param == null ? null : param.get("jobState");
        QFilter filter;
        // An absent or empty jobState counts the three states of jobs not yet done: created,
        // preexecuting and executing.
        if (jobState == null || WfUtils.isEmpty(String.valueOf(jobState))) {
            filter = new QFilter("state", QCP.in, new String[]{JobStateEnum.CREATED.getNumber(),
                JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber()});
        } else {
            // Otherwise the given value is compared as a string with the state column.
            filter = new QFilter("state", QCP.equals, String.valueOf(jobState));
        }
        long count = 0L;
        // Rows are counted by iterating the id column, and try-with-resources closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet("wf.support.countIncompleteJobs", "wf_job", "id",
            new QFilter[]{filter}, null)) {
            for (Row ignored : ds) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void cleanHistoricalProcessesData(Map<String, Object> params) {
        // sourceFlag chooses the lookup column: entity number when it equals
        // SOURCEFLAG_ENTITYNUMBER, bill number otherwise. A missing or empty value for that key
        // deletes nothing.
        boolean byEntity = SOURCEFLAG_ENTITYNUMBER.equals(params.get("sourceFlag"));
        String key = byEntity ? "entitynumber" : "billno";
        Object value = params.get(key);
        if (value == null || WfUtils.isEmpty(String.valueOf(value))) {
            return;
        }
        String column = byEntity ? "fentitynumber" : "fbillno";
        // All instance ids are read before any delete, so the deletes below never change the set
        // being worked on.
        List<Long> procInstIds = queryIds("SELECT fid FROM t_wf_hiprocinst WHERE " + column + " = ?", value);
        logger.info(String.format("clean process data by %s[%s]: %s instances", key, value, procInstIds.size()));
        for (Long procInstId : procInstIds) {
            // History rows are deleted in both modes, but runtime rows only when cleaning by
            // entity number. A clean by bill number therefore leaves a running instance's runtime
            // rows in place.
            for (String table : HISTORY_TABLES) {
                deleteByProcInst(table, procInstId);
            }
            if (byEntity) {
                // The entity is gone, so its running instances can never go on either.
                for (String table : RUNTIME_TABLES) {
                    deleteByProcInst(table, procInstId);
                }
            }
            // The instance's language row and then its main row are deleted last, after the rows
            // that refer to it by fprocinstid.
            DB.execute(DBRoute.workflow, "DELETE FROM t_wf_hiprocinst_l WHERE fid = ?", new Object[]{procInstId});
            DB.execute(DBRoute.workflow, "DELETE FROM t_wf_hiprocinst WHERE fid = ?", new Object[]{procInstId});
        }
    }

    /**
     * Deletes the language rows first because their subquery finds them through the main table's
     * fprocinstid; deleting the main rows first would leave those language rows unreachable. A
     * table without a matching _l table skips that step.
     */
    private void deleteByProcInst(String table, Long procInstId) {
        if (DB.exitsTable(DBRoute.workflow, table + "_l")) {
            DB.execute(DBRoute.workflow, "DELETE FROM " + table + "_l WHERE fid IN (SELECT fid FROM " + table
                + " WHERE fprocinstid = ?)", new Object[]{procInstId});
        }
        DB.execute(DBRoute.workflow, "DELETE FROM " + table + " WHERE fprocinstid = ?", new Object[]{procInstId});
    }

    /**
     * Runs a one-parameter query on the workflow route and collects the first column as longs; an
     * empty result gives an empty list.
     */
    private List<Long> queryIds(String sql, Object value) {
        return DB.query(DBRoute.workflow, sql, new Object[]{value}, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /**
     * Lists the runs of the job whose id equals jobNumber, newest dispatch first. Each row becomes
     * a LinkedHashMap so the keys keep column order, and times become strings, or null when the
     * column is null.
     */
    @Override
    public List<Map<String, String>> searchSchJobList(Map<String, Object> param) {
        String sql = "SELECT fid, fjobid, fdispatchtime, frunat, fruntime, fendtime, fstatus FROM t_sch_task"
            + " WHERE fjobid = ? ORDER BY fdispatchtime DESC";
        return DB.query(DBRoute.base, sql, new Object[]{param.get("jobNumber")}, rs -> {
            List<Map<String, String>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("id", rs.getString("fid"));
                item.put("jobId", rs.getString("fjobid"));
                item.put("dispatchtime", format(rs.getTimestamp("fdispatchtime")));
                item.put("runat", rs.getString("frunat"));
                item.put("runtime", format(rs.getTimestamp("fruntime")));
                item.put("endtime", format(rs.getTimestamp("fendtime")));
                item.put("status", rs.getString("fstatus"));
                list.add(item);
            }
            return list;
        });
    }

    /** Times as "yyyy-MM-dd HH:mm:ss.S", the form the log page reads durations from. */
    private static String format(Timestamp time) {
        return time == null ? null : time.toString();
    }
}
