/*
 * Reads and writes event job rows with raw SQL, against the route that a job's source or a given
 * key names, for jobs kept outside the workflow data source. insert stamps new jobs and writes
 * them in one batch inside the caller's transaction. delete, update and updateState each run in a
 * new transaction of their own and log their failures instead of throwing them. findById and
 * findExpiredJobs map rows through toJob, and two configuration-center values bound the scan for
 * expired jobs.
 */
package kd.bos.bec.engine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * The event jobs kept in the job record table (t_evt_jobrecord) of a data source other than the
 * engine's own, read and updated with plain SQL the way the workflow's job records are.
 */
public class EvtJobDAO {
    private static Log logger = LogFactory.getLog(EvtJobDAO.class);
    public static final String JOBTABLENAME = "t_evt_jobrecord";
    /**
     * This column list must stay in step with toJob, which reads every one of these columns by
     * name.
     */
    private static final String SELECT_FIELDS = "select FID, FTYPE, FLOCKEXPTIME, FLOCKOWNERID, FEXECUTIONID, FPROCESSINSTANCEID, "
            + "FPROCDEFID, FEXCEPTIONMSG, FHANDLERTYPE, FHANDLERCFG, FBUSINESSKEY, FOPERATION, FENTITYNUMBER, FELEMENTID, "
            + "FCREATEDATE, FMODIFYDATE, FROOTTRACENO, FSTATE, FSOURCE, FROOTJOBID, FRETRIES from " + JOBTABLENAME;

    public void deleteJob(EvtJobEntity jobEntity) {
        // The source stored on the job decides which data source holds the row, so the delete goes
        // to the route the row was inserted into.
        String dbKey = JobHandleStrategyFactory.getDBRouteKey(jobEntity.getSource());
        // Jobs of the engine's own data source are deleted through their entity manager.
        if (DBRoute.workflow.getRouteKey().equals(dbKey)) {
            return;
        }
        // The new transaction keeps a failed delete from rolling back the caller's work. The error
        // is logged at info level and the method returns normally.
        TXHandle h = TX.requiresNew();
        try {
            DB.execute(DBRoute.of(dbKey), "delete from " + JOBTABLENAME + " where fid = ?", new Object[] { jobEntity.getId() });
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("delete evt job[%s] in %s failed: %s", jobEntity.getId(), dbKey, e.getMessage()));
        } finally {
            h.close();
        }
    }

    public EvtJobEntity findById(Long id, String dbKey) {
        return DB.query(DBRoute.of(dbKey), SELECT_FIELDS + " where fid = ?", new Object[] { id },
                new ResultSetHandler<EvtJobEntity>() {
                    @Override
                    public EvtJobEntity handle(ResultSet rs) throws SQLException {
                        // Returns null when no row has the id, and maps only the first row.
                        return rs.next() ? toJob(rs) : null;
                    }
                });
    }

    /** Jobs whose lock expired within the last acquireStepBec days (default 3), at most acquireCountBec (50). */
    public List<EvtJobEntity> findExpiredJobs(String dbKey) {
        // Both values are read from the configuration center on every call, and a missing or
        // non-numeric value falls back to its default.
        final int limit = getIntConfig("acquireCountBec", 50);
        int step = getIntConfig("acquireStepBec", 3);
        Date now = WfUtils.now();
        // 24L makes the product long before the multiplication by 1000, so large steps cannot
        // overflow int. With step 3, startTime is now minus 259,200,000 ms.
        Date startTime = new Date(now.getTime() - step * 24L * 60L * 60L * 1000L);
        // Only rows whose lock expired inside the window and whose state is still created,
        // pre-executing or executing are returned.
        String sql = SELECT_FIELDS + " where FLOCKEXPTIME >= ? and FLOCKEXPTIME <= ? and fstate in (?, ?, ?)";
        try {
            return DB.query(DBRoute.of(dbKey), sql, new Object[] { startTime, now,
                    JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() },
                    new ResultSetHandler<List<EvtJobEntity>>() {
                        @Override
                        public List<EvtJobEntity> handle(ResultSet rs) throws SQLException {
                            List<EvtJobEntity> ret = new ArrayList<>();
                            // The size check stops mapping after limit rows, for example 50, even
                            // when the query matches more.
                            while (rs.next() && ret.size() < limit) {
                                ret.add(toJob(rs));
                            }
                            return ret;
                        }
                    });
        } catch (Exception e) {
            // A query failure is logged with its stack trace and ends in the empty list below, so
            // the caller sees the same result as when no job is expired.
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return Collections.emptyList();
    }

    /**
     * Stores new jobs of a bill operation in the job record table of the given route; each job
     * takes the operation and entity number it was raised by.
     */
    public void insert(List<EvtJobEntity> jobs, String operation, String entityNumber, String dbKey) {
        // Null or empty input writes nothing.
        if (jobs == null || jobs.isEmpty()) {
            return;
        }
        String sql = "insert into " + JOBTABLENAME + " (FID, FTYPE, FLOCKEXPTIME, FLOCKOWNERID, FEXECUTIONID, "
                + "FPROCESSINSTANCEID, FPROCDEFID, FEXCEPTIONMSG, FHANDLERTYPE, FHANDLERCFG, FBUSINESSKEY, FOPERATION, "
                + "FENTITYNUMBER, FELEMENTID, FCREATEDATE, FMODIFYDATE, FROOTTRACENO, FSTATE, FSOURCE, FROOTJOBID, "
                + "FRETRIES) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Date now = new Date();
        List<Object[]> params = new ArrayList<>(jobs.size());
        // The loop changes the caller's job objects in place. After the call they hold the
        // operation, entity number, source, root job id and dates that were written.
        for (EvtJobEntity job : jobs) {
            job.setOperation(operation);
            job.setEntityNumber(entityNumber);
            // as the workflow's job records: the source names the route the row is in, a new job is its own root
            job.setSource(JobHandleStrategyFactory.genenateSource(dbKey));
            // For example, a job with id 100 and an empty root job id is stored with root job id
            // 100.
            if (WfUtils.isEmpty(job.getRootJobId())) {
                job.setRootJobId(job.getId());
            }
            // A create date set earlier is kept. The modify date is always overwritten with the
            // same now, shared by the whole batch.
            if (job.getCreateDate() == null) {
                job.setCreateDate(now);
            }
            job.setModifyDate(now);
            // The values follow the column order of the insert statement, so a new column needs an
            // entry at the same position in both.
            params.add(new Object[] { job.getId(), job.getJobType(), job.getLockExpirationTime(), job.getLockOwnerId(),
                    job.getExecutionId(), job.getProcessInstanceId(), job.getProcessDefinitionId(),
                    job.getExceptionMessage(), job.getJobHandlerType(), job.getJobHandlerConfiguration(),
                    job.getBusinessKey(), job.getOperation(), job.getEntityNumber(), job.getElementId(),
                    job.getCreateDate(), job.getModifyDate(), job.getRootTraceNo(), job.getState(), job.getSource(),
                    job.getRootJobId(), job.getRetries() });
        }
        // All rows go in one batch on the caller's transaction. Unlike in update and deleteJob, a
        // failure here is not caught and reaches the caller.
        DB.executeBatch(DBRoute.of(dbKey), sql, params);
    }

    public void update(String dbKey, EvtJobEntity entity) {
        // Writes only the lock, retry and state columns; every other column keeps its stored
        // value.
        String sql = "update " + JOBTABLENAME + " set FLOCKEXPTIME = ?, FLOCKOWNERID = ?, FRETRIES = ?, FSTATE = ? where fid = ?";
        TXHandle h = TX.requiresNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql, new Object[] { entity.getLockExpirationTime(), entity.getLockOwnerId(),
                    entity.getRetries(), entity.getState(), entity.getId() });
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("update evt job[%s] failed: %s", entity.getId(), e.getMessage()));
        } finally {
            h.close();
        }
    }

    public void updateState(String dbKey, ExecuteJob entity) {
        // FEXECUTOR is written here but is not in SELECT_FIELDS, so toJob never reads it back.
        String sql = "update " + JOBTABLENAME + " set FEXECUTOR = ?, FSTATE = ?, FROOTTRACENO = ? where fid = ?";
        TXHandle h = TX.requiresNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql,
                    new Object[] { entity.getExecutor(), entity.getState(), entity.getRootTraceNo(), entity.getId() });
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("update state of evt job[%s] failed: %s", entity.getId(), e.getMessage()));
        } finally {
            h.close();
        }
    }

    private int getIntConfig(String key, int defaultValue) {
        Object val = WfConfigurationUtil.getConfigCenterVal(key);
        if (val != null) {
            try {
                // The value is trimmed, so " 80 " parses as 80, while "abc" is logged and the
                // default is used.
                return Integer.parseInt(String.valueOf(val).trim());
            } catch (NumberFormatException e) {
                logger.info(String.format("%s is not a number: %s", key, val));
            }
        }
        return defaultValue;
    }

    private EvtJobEntity toJob(ResultSet rs) throws SQLException {
        EvtJobEntity job = new EvtJobEntityImpl();
        // getLong and getInt return 0 for SQL NULL. An empty FEXECUTIONID, FPROCDEFID,
        // FPROCESSINSTANCEID, FROOTJOBID or FRETRIES therefore reads as 0, not as null.
        job.setId(rs.getLong("FID"));
        job.setJobType(rs.getString("FTYPE"));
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
        return job;
    }
}
