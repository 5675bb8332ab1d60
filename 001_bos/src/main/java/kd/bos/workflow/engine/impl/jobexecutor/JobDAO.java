/*
 * Reads and writes the t_wf_jobrecord job table in whichever database an entity's route key points
 * to, creating the table there on first use. Callers go through createTableAndFilter, which
 * ensures the table exists and drops bills that already have an unfinished 'address-process-event'
 * job, and then through insert, which writes the jobs for the remaining bills. insert does not
 * check for the table itself, so it relies on a prior check on that route. The finders rebuild
 * rows into JobEntityImpl objects through setJobInfo, and the updates each run in their own
 * transaction handle, logging failures instead of rethrowing them. WfCacheHelper holds the shared
 * per-route flag saying the table exists, which is read before asking the database.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 读写各数据库中对应的job表
 */
public class JobDAO {

    /**
     * Column fragments used to build the select lists; each starts with two spaces and ends with a
     * comma, except FBIZTRACENO, which is always the last column before KEYWORD_FROM and so has no
     * trailing comma.
     */
    private static final String FBIZTRACENO = " FBIZTRACENO";

    private static final String KEYWORD_UPDATE = "update ";

    private static final String KEY_WHERE_FID = " where fid = ?";

    private static final String KEYWORD_FROM = " from ";

    private static final String FIELD_FRETRIES = "  FRETRIES,";

    private static final String FIELD_FROOTJOBID = "  FROOTJOBID,";

    private static final String FIELD_FSOURCE = "  FSOURCE,";

    private static final String FIELD_FSTATE = "  FSTATE,";

    private static final String FIELD_FROOTTRACENO = "  FROOTTRACENO,";

    private static final String FIELD_FMODIFYDATE = "  FMODIFYDATE,";

    private static final String FIELD_FCREATEDATE = "  FCREATEDATE,";

    private static final String FIELD_FELEMENTID = "  FELEMENTID,";

    private static final String FIELD_FENTITYNUMBER = "  FENTITYNUMBER,";

    private static final String FIELD_FOPERATION = "  FOPERATION,";

    private static final String FIELD_FBUSINESSKEY = "  FBUSINESSKEY,";

    private static final String FIELD_FHANDLERCFG = "  FHANDLERCFG,";

    private static final String FIELD_FHANDLERTYPE = "  FHANDLERTYPE,";

    private static final String FIELD_FEXCEPTIONMSG = "  FEXCEPTIONMSG,";

    private static final String FIELD_FPROCDEFID = "  FPROCDEFID,";

    private static final String FIELD_FPROCESSINSTANCEID = "  FPROCESSINSTANCEID,";

    private static final String FIELD_FEXECUTIONID = "  FEXECUTIONID,";

    private static final String FIELD_FLOCKOWNERID = "  FLOCKOWNERID,";

    private static final String FIELD_FLOCKEXPTIME = "  FLOCKEXPTIME,";

    private static final String FIELD_FTYPE = "  FTYPE,";

    private static final String FIELD_FID = "  FID,";

    protected static Log logger = LogFactory.getLog(JobDAO.class);

    /**
     * Name of the job table in every database route; all SQL in this class is built from it.
     */
    public static final String JOBTABLENAME = "t_wf_jobrecord";

    /**
     * DDL run only when createTableAndFilter finds no table on the route. The NOT NULL text
     * columns default to a single space and the bigint columns to 0, the same fallbacks rightVal
     * uses. FEXCLUSIVE, FDUEDATE, FREPEAT, FSRCJOBID, FExecutor, FSUCCESS, fendtime and fduration
     * are not written by INSERTJOBSQL, so new rows take these defaults.
     */
    private static final String CREATEJOBSQL = new StringBuilder()
        .append("CREATE TABLE " + JobDAO.JOBTABLENAME + " (")
        .append("  FID bigint NOT NULL DEFAULT 0,").append("  FTYPE varchar(30) NOT NULL DEFAULT ' ',")
        .append("  FLOCKEXPTIME datetime DEFAULT NULL,").append("  FLOCKOWNERID varchar(100) NOT NULL DEFAULT ' ',")
        .append("  FEXCLUSIVE char(1) DEFAULT NULL,").append("  FEXECUTIONID bigint NOT NULL DEFAULT 0,")
        .append("  FPROCESSINSTANCEID bigint NOT NULL DEFAULT 0,").append("  FPROCDEFID bigint NOT NULL DEFAULT 0,")
        .append("  FRETRIES int NOT NULL DEFAULT 3,").append("  FEXCEPTIONMSG NCLOB ,")
        .append("  FDUEDATE datetime DEFAULT NULL,  ").append("  FREPEAT varchar(30) NOT NULL DEFAULT ' ',")
        .append("  FHANDLERTYPE varchar(30) NOT NULL DEFAULT ' ',").append("  FHANDLERCFG NCLOB,")
        .append("  FBUSINESSKEY varchar(36) NOT NULL DEFAULT ' ',")
        .append("  FOPERATION varchar(100) NOT NULL DEFAULT ' ',")
        .append("  FENTITYNUMBER varchar(50) NOT NULL DEFAULT ' ',")
        .append("  FELEMENTID varchar(80) NOT NULL DEFAULT ' ',").append("  FCREATEDATE datetime DEFAULT NULL,")
        .append("  FMODIFYDATE datetime DEFAULT NULL,").append("  FSRCJOBID bigint NOT NULL DEFAULT 0,")
        .append("  FROOTTRACENO varchar(100) NOT NULL DEFAULT ' ',")
        .append("  FExecutor varchar(100) NOT NULL DEFAULT ' ',")
        .append("  FSUCCESS char(1) NOT NULL DEFAULT '0',").append("  fendtime datetime DEFAULT NULL,")
        .append("  fduration bigint NOT NULL DEFAULT 0,")
        .append("  fstate varchar(100) NOT NULL DEFAULT ' ',").append("  FSOURCE varchar(100) NOT NULL DEFAULT ' ',")
        .append("  FROOTJOBID bigint NOT NULL DEFAULT 0,").append("  FBIZTRACENO varchar(255) NOT NULL DEFAULT ' '  )")
        .toString();

    /**
     * Run right after CREATEJOBSQL; making FID the primary key means a batch insert with an id
     * already in the table fails.
     */
    private static final String ADDPRIMARYKEY =
        "ALTER TABLE " + JOBTABLENAME + " ADD CONSTRAINT pk_job1 PRIMARY KEY (FID)";

    /**
     * The 22 columns here and the 22 placeholders must stay in the same order as the array built
     * by getInsertParam; adding a column means changing all three together.
     */
    private static final String INSERTJOBSQL =
        "insert into " + JOBTABLENAME + "(" + "  FID," + "  FTYPE," + "  FLOCKEXPTIME," + "  FLOCKOWNERID,"
            + "  FEXECUTIONID," + "  FPROCESSINSTANCEID," + "  FPROCDEFID," + "  FEXCEPTIONMSG,"
            + "  FHANDLERTYPE," + "  FHANDLERCFG," + "  FBUSINESSKEY," + "  FOPERATION," + "  FENTITYNUMBER,"
            + "  FELEMENTID," + "  FCREATEDATE," + "  FMODIFYDATE," + "  FROOTTRACENO," + "  FSTATE,"
            + "  FSOURCE," + "  FROOTJOBID," + "FRETRIES, FBIZTRACENO" + ") values("
            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * 批量插入作业到正确的数据库中
     */
    public void insert(List<JobEntity> jobs, String operation, String entityNumber) {
        // The entity's metadata supplies the DB route key, which decides both the target database
        // and each job's source value.
        MainEntityType entity = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<Object[]> params = new ArrayList<>(jobs.size());
        for (JobEntity job : jobs) {
            // Each caller's job object is changed here, so after the call its source names the
            // route it was written to.
            job.setSource(JobHandleStrategyFactory.genenateSource(entity.getDBRouteKey()));
            params.add(getInsertParam(job, operation, entityNumber));
        }
        // An empty job list skips the batch call entirely.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of(entity.getDBRouteKey()), INSERTJOBSQL, params);
        }
    }

    /**
     * 1. job表不存在时创建job表
     * 2. 过滤job表中已存在未完成job的单据
     */
    public Collection<DynamicObject> createTableAndFilter(String operation, String entityNumber,
        Map<String, DynamicObject> objsMap) {
        // Null or empty input returns an immutable empty list, not the caller's map values.
        if (objsMap == null || objsMap.isEmpty()) {
            return Collections.emptyList();
        }

        MainEntityType entity = MetadataServiceHelper.getDataEntityType(entityNumber);
        // Route keys are registered as job sources only when they differ, ignoring case, from the
        // workflow route; the app id is registered in every case.
        if (!DBRoute.workflow.getRouteKey().equalsIgnoreCase(entity.getDBRouteKey())) {
            WfCacheHelper.putJobSourceOfDBRouteKey(entity.getDBRouteKey());
        }
        WfCacheHelper.putJobSourceOfAppId(entity.getAppId());

        // The cached flag saves a metadata lookup per call; DB.exitsTable is asked only when the
        // flag is missing.
        boolean exist = WfCacheHelper.existWfJobRecordTable(entity.getDBRouteKey());
        if (!exist) {
            boolean existTable = DB.exitsTable(DBRoute.of(entity.getDBRouteKey()), JOBTABLENAME);
            if (!existTable) {
                // A table created just now holds no jobs, so no bill can be filtered and every
                // value of the map is returned.
                DB.execute(DBRoute.of(entity.getDBRouteKey()), CREATEJOBSQL, new Object[0]);
                DB.execute(DBRoute.of(entity.getDBRouteKey()), ADDPRIMARYKEY, new Object[0]);
                WfCacheHelper.putWfJobRecordTable(entity.getDBRouteKey(), Boolean.TRUE);
                return objsMap.values();
            }

            // 储存以创建的job表
            WfCacheHelper.putWfJobRecordTable(entity.getDBRouteKey(), Boolean.TRUE);
        }

        // 单据id分批次，100个id为一批次
        List<String> billIds = new ArrayList<>(objsMap.keySet());
        int billCount = billIds.size();
        // Ceiling division of bill ids into batches of 100. For example, 250 ids give 250 % 100 =
        // 50, so 250 / 100 + 1 = 3 batches covering 0-100, 100-200 and 200-250.
        int batchCount = (billCount % 100 != 0) ? (billCount / 100 + 1) : (billCount / 100);
        DataSet unionDs = null;
        try {
            for (int x = 0; x < batchCount; x++) {
                // The last batch ends at billCount, so with 250 ids the third batch is
                // subList(200, 250).
                int end = (x + 1) * 100 > billCount ? billCount : (x + 1) * 100;
                List<String> subList = billIds.subList(x * 100, end);
                String businessKeys = getBusinessKeys(subList);
                if (WfUtils.isEmpty(businessKeys)) {
                    continue;
                }

                // Only 'address-process-event' jobs whose state is neither completed nor errored
                // block a bill. The two states are inlined from the enum, while operation, entity
                // number and the business keys are bound as parameters.
                String sql = "select fbusinessKey businessKey from " + JOBTABLENAME + " where FOPERATION=? "
                    + "and FHANDLERTYPE='address-process-event' and FENTITYNUMBER=?"
                    + " and FSTATE not in ('" + JobStateEnum.COMPLETED.getNumber() + "'" + ",'"
                    + JobStateEnum.ERRORED.getNumber() + "')" + " and FBUSINESSKEY in " + businessKeys + "";

                // 过滤已存在未完成job的单据
                Object[] params = new Object[subList.size() + 2];
                // The parameter layout must follow the SQL: operation first, entity number second,
                // then one business key for each placeholder from getBusinessKeys.
                params[0] = operation;
                params[1] = entityNumber;
                for (int i = 0; i < subList.size(); i++) {
                    params[i + 2] = subList.get(i);
                }
                DataSet ds = DB.queryDataSet("wf.engine.tryTriggerProcess", DBRoute.of(entity.getDBRouteKey()), sql,
                    params);
                // Each batch's result is unioned onto the previous ones so that one iteration
                // below sees every blocked business key.
                if (unionDs == null) {
                    unionDs = ds;
                } else {
                    unionDs = unionDs.union(ds);
                }
            }
            if (unionDs != null) {
                Iterator<Row> iter = unionDs.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    // Matching bills are removed from the caller's map itself, so the map is
                    // changed in place as well as being filtered for the return value.
                    objsMap.remove(r.getString("businessKey"));
                }
            }
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            // Any failure in querying or iterating is logged with its stack trace and rethrown as
            // a KDBizException that carries only the original message.
            throw new KDBizException("tryTriggerProcess exception : " + e.getMessage());
        } finally {
            if (unionDs != null) {
                // The union data set is closed even when iteration fails.
                unionDs.close();
            }
        }
        billIds = null;
        // Returns the live values view of the caller's map, now without the bills that have an
        // unfinished job.
        return objsMap.values();
    }

    /**
     * 生成 in 条件的参数占位符，如 (?,?,?)
     */
    private String getBusinessKeys(List<String> subList) {
        // Builds one placeholder for each id. For example, three ids give "(?,?,?" plus a trailing
        // comma, which is cut before ")" is added, giving "(?,?,?)". A null or empty list gives an
        // empty string, which the caller skips.
        String businessKeys = "";
        if (subList == null || subList.isEmpty()) {
            return businessKeys;
        }
        StringBuilder businesskeysSB = new StringBuilder();
        businesskeysSB.append('(');
        for (int i = 0; i < subList.size(); i++) {
            businesskeysSB.append('?').append(',');
        }
        if (businesskeysSB.length() > 1) {
            businessKeys = businesskeysSB.substring(0, businesskeysSB.length() - 1) + ")";
        }
        return businessKeys;
    }

    /**
     * Builds one row of INSERTJOBSQL parameters in column order. Nulls and empties become a space
     * or 0 through rightVal; the lock time and retries are passed as they are.
     */
    private Object[] getInsertParam(JobEntity job, String operation, String entityNumber) {
        Long id = job.getId();
        // A job with no root is its own root, so the job object is given its own id before the row
        // is built.
        if (WfUtils.isEmpty(job.getRootJobId())) {
            job.setRootJobId(id);
        }
        // Create and modify dates share one timestamp, and every inserted row starts in the
        // CREATED state whatever state the entity holds.
        Date date = WfUtils.now();
        return new Object[] {id, rightVal(job.getJobType()), job.getLockExpirationTime(),
            rightVal(job.getLockOwnerId()), rightVal(job.getExecutionId()), rightVal(job.getProcessInstanceId()),
            rightVal(job.getProcessDefinitionId()), rightVal(job.getExceptionMessage()),
            rightVal(job.getJobHandlerType()), rightVal(job.getJobHandlerConfiguration()),
            rightVal(job.getBusinessKey()), rightVal(operation), rightVal(entityNumber), rightVal(job.getElementId()),
            date, date, rightVal(job.getRootTraceNo()), JobStateEnum.CREATED.getNumber(), rightVal(job.getSource()),
            rightVal(job.getRootJobId()), job.getRetries(), rightVal(job.getBizTraceNo())};
    }

    private String rightVal(String val) {
        // Values WfUtils.isEmpty reports as empty become a single space, matching the ' ' default
        // of the NOT NULL text columns.
        return WfUtils.isEmpty(val) ? " " : val;
    }

    private Long rightVal(Long val) {
        // Null ids become 0, matching the bigint NOT NULL DEFAULT 0 columns.
        return (val == null) ? 0 : val;
    }

    /**
     * 获取job的执行状态
     */
    public JobStateEnum getJobStatus(Long id, String dbRoute) {
        StringBuilder sb = new StringBuilder();
        sb.append("select fstate").append(KEYWORD_FROM).append(JobDAO.JOBTABLENAME).append(KEY_WHERE_FID);
        String status = DB.query(DBRoute.of(dbRoute), sb.toString(), new Object[] {id}, new ResultSetHandler<String>() {

            @Override
            public String handle(ResultSet rs) throws SQLException {
                // FID is the primary key, so at most one row is read; no row gives null.
                if (rs.next()) {
                    return rs.getString("fstate");
                }
                return null;
            }

        });
        if (status != null) {
            // The stored text is matched against each state's number. A missing row or an
            // unknown value returns null.
            for (JobStateEnum state : JobStateEnum.values()) {
                if (status.equals(state.getNumber())) {
                    return state;
                }
            }
        }
        return null;
    }

    public void deleteJob(JobEntity jobEntity) {
        // The job's stored source is mapped back to the route key of the database that holds it.
        String dbKey = JobHandleStrategyFactory.getDBRouteKey(jobEntity.getSource());
        // 只删除非主库中的job
        if (!DBRoute.workflow.getRouteKey().equals(dbKey)) {
            String sql = "delete from " + JobDAO.JOBTABLENAME + KEY_WHERE_FID;
            // The delete runs in a new transaction. A failure is rolled back and logged at info
            // level and is not passed to the caller, so a job that cannot be deleted stays in the
            // table.
            TXHandle h = TX.beginNew();
            try {
                DB.execute(DBRoute.of(dbKey), sql, new Object[] {jobEntity.getId()});
            } catch (Exception e) {
                h.markRollback();
                logger.info(String.format("删除远端库中的job[%s]失败.", jobEntity.getId()));
            } finally {
                h.end();
            }
        }
    }

    public JobEntity findById(Long id, String dbKey) {
        // The select list must contain every column that setJobInfo reads by name.
        String sql = "select " + FIELD_FID + FIELD_FTYPE + FIELD_FLOCKEXPTIME + FIELD_FLOCKOWNERID + FIELD_FEXECUTIONID
            + FIELD_FPROCESSINSTANCEID + FIELD_FPROCDEFID + FIELD_FEXCEPTIONMSG + FIELD_FHANDLERTYPE
            + FIELD_FHANDLERCFG + FIELD_FBUSINESSKEY + FIELD_FOPERATION + FIELD_FENTITYNUMBER + FIELD_FELEMENTID
            + FIELD_FCREATEDATE + FIELD_FMODIFYDATE + FIELD_FROOTTRACENO + FIELD_FSTATE + FIELD_FSOURCE
            + FIELD_FROOTJOBID + FIELD_FRETRIES + FBIZTRACENO + KEYWORD_FROM + JOBTABLENAME + KEY_WHERE_FID;
        // Returns null when no row has the id.
        return DB.query(DBRoute.of(dbKey), sql, new Object[] {id}, new ResultSetHandler<JobEntity>() {

            @Override
            public JobEntity handle(ResultSet rs) throws SQLException {
                JobEntity job = null;
                if (rs.next()) {
                    job = new JobEntityImpl();
                    setJobInfo(rs, job);
                }
                return job;
            }
        });
    }

    public List<JobEntity> findByBusinessKey(String businessKey, String dbKey) {
        // Same check as in createTableAndFilter, but a missing table here is not created. Instead
        // the route is removed from the job sources and an empty list is returned.
        boolean exist = WfCacheHelper.existWfJobRecordTable(dbKey);
        if (!exist) {
            boolean existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
            if (!existTable) {
                WfCacheHelper.removeJobSourceOfDBRouteKey(dbKey);
                logger.info(String.format("cannot find t_wf_jobrecord in %s", dbKey));
                return Collections.emptyList();
            }
            // 储存已创建的job表
            WfCacheHelper.putWfJobRecordTable(dbKey, Boolean.TRUE);
        }
        String sql = "select " + FIELD_FID + FIELD_FTYPE + FIELD_FLOCKEXPTIME + FIELD_FLOCKOWNERID + FIELD_FEXECUTIONID
            + FIELD_FPROCESSINSTANCEID + FIELD_FPROCDEFID + FIELD_FEXCEPTIONMSG + FIELD_FHANDLERTYPE
            + FIELD_FHANDLERCFG + FIELD_FBUSINESSKEY + FIELD_FOPERATION + FIELD_FENTITYNUMBER + FIELD_FELEMENTID
            + FIELD_FCREATEDATE + FIELD_FMODIFYDATE + FIELD_FROOTTRACENO + FIELD_FSTATE + FIELD_FSOURCE
            + FIELD_FROOTJOBID + FIELD_FRETRIES + FBIZTRACENO + KEYWORD_FROM + JOBTABLENAME
            + " where fbusinesskey = ?";
        return DB.query(DBRoute.of(dbKey), sql, new Object[] {businessKey},
            new ResultSetHandler<List<JobEntity>>() {

                @Override
                public List<JobEntity> handle(ResultSet rs) throws SQLException {
                    JobEntity job = null;
                    List<JobEntity> ret = new ArrayList<>(16);
                    while (rs.next()) {
                        String jobType = rs.getString("FTYPE");
                        // Rows of type "event" get an entity built with "evt_job"; all other types
                        // use the default constructor.
                        if ("event".equals(jobType)) {
                            // 事件类型的job
                            job = new JobEntityImpl("evt_job");
                        } else {
                            job = new JobEntityImpl();
                        }
                        setJobInfo(rs, job);
                        ret.add(job);
                    }
                    return ret;
                }
            });
    }

    public List<JobEntity> findExpiredJobs(String dbKey) {
        boolean exist = WfCacheHelper.existWfJobRecordTable(dbKey);
        if (!exist) {
            boolean existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
            if (!existTable) {
                WfCacheHelper.removeJobSourceOfDBRouteKey(dbKey);
                logger.info(String.format("cannot find t_wf_jobrecord in %s", dbKey));
                return Collections.emptyList();
            }
            // 储存已创建的job表
            WfCacheHelper.putWfJobRecordTable(dbKey, Boolean.TRUE);
        }
        // The row limit comes from the config value "acquire.limit" and stays 50 when the value is
        // unset or cannot be parsed as an int.
        Object val = WfConfigurationUtil.getConfigCenterVal("acquire.limit");
        int limit = 50;
        try {
            if (val != null) {
                limit = Integer.parseInt(String.valueOf(val));
            }
        } catch (Exception e) {
            logger.error("val在limit类型转换时出错！原因：%s" + e.getMessage());
        }
        // The limit is concatenated into the SQL text and not bound. Only jobs in the states
        // created, received or executing whose lock expiry lies in the time window are selected.
        String sql = new StringBuilder().append("select top  ").append(limit).append(" ").append(FIELD_FID)
            .append(FIELD_FTYPE).append(FIELD_FLOCKEXPTIME).append(FIELD_FLOCKOWNERID).append(FIELD_FEXECUTIONID)
            .append(FIELD_FPROCESSINSTANCEID).append(FIELD_FPROCDEFID).append(FIELD_FEXCEPTIONMSG)
            .append(FIELD_FHANDLERTYPE).append(FIELD_FHANDLERCFG).append(FIELD_FBUSINESSKEY).append(FIELD_FOPERATION)
            .append(FIELD_FENTITYNUMBER).append(FIELD_FELEMENTID).append(FIELD_FCREATEDATE).append(FIELD_FMODIFYDATE)
            .append(FIELD_FROOTTRACENO).append(FIELD_FSTATE).append(FIELD_FSOURCE).append(FIELD_FROOTJOBID)
            .append(FIELD_FRETRIES).append(FBIZTRACENO).append(KEYWORD_FROM).append(JOBTABLENAME)
            .append(" where FLOCKEXPTIME >= ? and FLOCKEXPTIME <= ?").append(" and fstate in ('created','received'"
                + ",'executing')  ").toString();

        try {
            Date date = WfUtils.now();
            // The look-back window in days comes from "acquireStep", with a default of 3; a value
            // that cannot be parsed keeps 3.
            val = WfConfigurationUtil.getConfigCenterVal("acquireStep");
            int step = 3;
            try {
                if (val != null) {
                    step = Integer.parseInt(String.valueOf(val));
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
            // 只查询最近step天内锁过期的job
            Date startTime = new Date(date.getTime() - step * 24L * 60L * 60L * 1000L);
            logger.info(String.format("findExpiredJobs in databse[%s]", dbKey));
            return DB.query(DBRoute.of(dbKey), sql, new Object[] {startTime, date},
                new ResultSetHandler<List<JobEntity>>() {

                    @Override
                    public List<JobEntity> handle(ResultSet rs) throws SQLException {
                        List<JobEntity> ret = new ArrayList<>(16);
                        while (rs.next()) {
                            JobEntity job = new JobEntityImpl();
                            setJobInfo(rs, job);
                            ret.add(job);
                        }
                        return ret;
                    }

                });
        } catch (Exception e) {
            // Any failure, including in the query, is logged and ends in the empty list below
            // rather than an exception.
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return Collections.emptyList();

    }

    public void update(String dbKey, JobEntity entity) {
        // Writes only the lock expiry, lock owner, retries and state, matched by the job's id;
        // other columns keep their stored values.
        String sql = KEYWORD_UPDATE + JOBTABLENAME + " set FLOCKEXPTIME = ?,FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ?"
            + KEY_WHERE_FID;
        // Runs in its own new transaction. A failure is rolled back and logged, not thrown, so the
        // caller cannot tell whether the row changed.
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql,
                new Object[] {entity.getLockExpirationTime(), entity.getLockOwnerId(), entity.getRetries(),
                    entity.getState(), entity.getId()});
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("删除远端库中的job[%s]失败，失败原因：[%s]", entity.getId(), e.getMessage()));
        } finally {
            h.end();
        }
    }

    public void updateState(String dbKey, ExecuteJob entity) {
        // Records who is running the job, its state and its root trace number, matched by FID.
        String sql = KEYWORD_UPDATE + JOBTABLENAME + " set FEXECUTOR = ?,FSTATE = ?,FROOTTRACENO=?" + KEY_WHERE_FID;
        // This handle comes from TX.requiresNew and is released with close. A failure is rolled
        // back and only logged.
        TXHandle h = TX.requiresNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql,
                new Object[] {entity.getExecutor(), entity.getState(), entity.getRootTraceNo(), entity.getId()});
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("更新job[%s]状态失败，失败原因：[%s]", entity.getId(), e.getMessage()));
        } finally {
            h.close();
        }
    }

    /**
     * @description ：获取结果集信息，并设置Job对象值
     */
    private void setJobInfo(ResultSet rs, JobEntity job) throws SQLException {
        // Columns are read by name, so each query that calls this must select all of them. By JDBC
        // rules getLong and getInt return 0 for SQL NULL.
        job.setId(rs.getLong("FID"));
        job.setJobType(rs.getString("FTYPE"));
        // getTimestamp keeps the time of day, as for the create and modify dates.
        job.setLockExpirationTime(rs.getTimestamp("FLOCKEXPTIME"));
        job.setLockOwnerId(rs.getString("FLOCKOWNERID"));
        job.setExecutionId(rs.getLong("FEXECUTIONID"));
        job.setProcessDefinitionId(rs.getLong("FPROCDEFID"));
        job.setProcessInstanceId(rs.getLong("FPROCESSINSTANCEID"));
        job.setExceptionMessage(rs.getString("FEXCEPTIONMSG"));
        job.setJobHandlerType(rs.getString("FHANDLERTYPE"));
        job.setJobHandlerConfiguration(rs.getString("FHANDLERCFG"));
        job.setBusinessKey(rs.getString("FBUSINESSKEY"));
        job.setOperation(rs.getString("FOPERATION"));
        job.setEntityNumber(rs.getString("FENTITYNUMBER"));
        job.setElementId(rs.getString("FELEMENTID"));
        job.setCreateDate(rs.getTimestamp("FCREATEDATE"));
        job.setModifyDate(rs.getTimestamp("FMODIFYDATE"));
        job.setRootTraceNo(rs.getString("FROOTTRACENO"));
        job.setState(rs.getString("FSTATE"));
        job.setSource(rs.getString("FSOURCE"));
        job.setRootJobId(rs.getLong("FROOTJOBID"));
        job.setRetries(rs.getInt("FRETRIES"));
        job.setBizTraceNo(rs.getString("FBIZTRACENO"));
    }

    public void updateErrorMsg(String dbKey, Long taskId, String error) {
        // taskId is matched against FID, so it must be the job's id. The update runs in a new
        // transaction, and a failure is only logged.
        String sql = KEYWORD_UPDATE + JOBTABLENAME + " set FEXCEPTIONMSG = ?" + KEY_WHERE_FID;
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql, new Object[] {error, taskId});
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("更新job[%s]错误信息失败，失败原因：[%s]", taskId, e.getMessage()));
        } finally {
            h.end();
        }
    }

}
