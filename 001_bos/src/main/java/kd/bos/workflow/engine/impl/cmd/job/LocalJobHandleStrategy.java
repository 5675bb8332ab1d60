/*
 * Handles workflow jobs kept locally in the wf_job entity: it loads a job named in a queued
 * message, finds, saves and deletes jobs, removes jobs whose process has a history record, and
 * checks for dead-letter jobs. Most operations go through the ProcessEngineConfigurationImpl held
 * in pf, so setProcessEngineConfiguration must be called before those methods are used. Cached
 * paths run engine commands (GetSingleEntityCmd, SaveEntityCmd, DeleteEntityCmd), while uncached
 * paths use the service helpers directly and, for saves, a new transaction.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class LocalJobHandleStrategy implements ILocalJobHandleStrategy {

    protected Log logger = LogFactory.getLog(this.getClass());

    private ProcessEngineConfigurationImpl pf;

    /**
     * Restores the request context serialized under jobHandlerConfiguration before the lookup, so
     * the job is loaded under that context; the id entry must be a Long or the cast throws
     * ClassCastException, and a null map gives null.
     */
    public JobEntity extraMessageToJob(Map jsonObject) {
        if (jsonObject != null) {
            String configuration = (String) jsonObject.get("jobHandlerConfiguration");
            if (WfUtils.isNotEmpty(configuration)) {
                WfUtils.restoreRequestContext(configuration);
            }
            Long id = ((Long) jsonObject.get("id"));
            return findJob(id, true);
        }
        return null;
    }

    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    private String dbRouteKey;

    public void setSource(String source) {
        dbRouteKey = DBRoute.workflow.getRouteKey();
    }

    /**
     * Deletes the wf_job row only when the job has a process instance id and no wf_hiprocinst
     * record with that id exists; jobs without a process instance are left untouched.
     */
    public void notifyJobFinished(ExecuteJob jobEntity) {
        if (WfUtils.isNotEmpty(jobEntity.getProcessInstanceId())) {
            boolean exists = QueryServiceHelper.exists("wf_hiprocinst", jobEntity.getProcessInstanceId());
            if (!exists) {
                DeleteServiceHelper.delete("wf_job", new QFilter[]{
                        new QFilter("id", "=", jobEntity.getId())});
            }
        }
    }

    /**
     * With cache true, it reuses the CommandContext bound to the current thread, or runs the
     * command through the executor when there is none. With cache false, it checks that the row
     * exists, loads it and builds the entity through the job entity manager; failures are logged
     * at info level and give null.
     */
    public JobEntity findJob(Long id, boolean cache) {
        if (cache) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx == null) {
                return (JobEntity) pf.getCommandExecutor().execute(new GetSingleEntityCmd(id, "wf_job"));
            }

            return (JobEntity) new GetSingleEntityCmd(id, "wf_job").execute(ctx);
        } else {
            if (WfUtils.exist("wf_job", id)) {
                try {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "wf_job");
                    return pf.getJobEntityManager().create(obj);
                } catch (Exception ex) {
                    logger.info(ex.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Runs findJobsToExecute(null) as an anonymous command through the executor, so it gets the
     * executor's own command context.
     */
    public List<JobEntity> findExpiredJobs(final String dbKey) {
        return pf.getCommandExecutor().execute(new Command<List<JobEntity>>() {

            public List<JobEntity> execute(CommandContext commandContext) {
                return pf.getJobEntityManager()
                        .findJobsToExecute(null);
            }
        });
    }

    public void updateJobState(ExecuteJob wfJob, boolean cache) {

        // The cached path saves through SaveEntityCmd inside the executor's command context.
        if (cache) {
            pf.getCommandExecutor().execute(new SaveEntityCmd(wfJob));
        } else {
            // 在新事务中直接回写数据库
            TXHandle h = TX.beginNew();
            // A save failure is logged, not thrown, and marks the new transaction for rollback;
            // end() in finally closes the handle on both paths.
            try {
                SaveServiceHelper.save(new DynamicObject[]{wfJob.getDynamicObject()});
            } catch (Exception ex) {
                h.markRollback();
                logger.info(WfUtils.getExceptionStacktrace(ex));
            } finally {
                h.end();
            }

        }

    }

    /**
     * Reloads the job uncached and writes the message through the new-transaction save path,
     * independent of the caller's transaction; a missing job is ignored and any exception is only
     * logged.
     */
    public void updateJobErrorMsg(final Long jobId, final String error) {
        try {
            JobEntity jobEntity = findJob(jobId, false);
            if (jobEntity != null) {
                jobEntity.setExceptionMessage(error);
                updateJobState(jobEntity, false);
            }
        } catch (Exception ex) {
            logger.info(WfUtils.getExceptionStacktrace(ex));
        }
    }

    public void deleteJob(ExecuteJob wfJob) {
        pf.getCommandExecutor().execute(new DeleteEntityCmd(wfJob.getId(), "wf_job"));
    }

    public void insertJobToLocal(ExecuteJob job) {
        pf.getExecuteJobManager().saveOrUpdate(job);
    }

    /**
     * True only for the bare workflow route key; the prefixed form dbRoute_wf gives false.
     */
    public boolean isLocalJob(String dBRouteKey) {
        return DBRoute.workflow.getRouteKey().equals(dBRouteKey);
    }

    public boolean exsitDeadLetterJob(Long id) {
        return pf.getDeadLetterJobEntityManager().exist(id);
    }

}
