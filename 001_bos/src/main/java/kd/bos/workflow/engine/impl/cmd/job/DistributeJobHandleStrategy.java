/*
 * Handles workflow jobs on one database route through the shared JobDAO singleton: it loads,
 * deletes and updates jobs and re-claims expired ones. setProcessEngineConfiguration and setSource
 * must be called first, because the lookups and updates read dbRouteKey and findExpiredJobs reads
 * pf. findExpiredJobs is the core. It skips jobs whose root job holds an execute lock. It hands
 * jobs with no retries left to dead-letter handling and deletes them. Every other job gets a new
 * lock expiry and owner and one retry fewer, and is saved in its own new transaction.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class DistributeJobHandleStrategy implements JobHandleStrategy {
    protected Log logger = LogFactory.getLog(getClass());

    private ProcessEngineConfigurationImpl pf;

    private String dbRouteKey;

    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    public void setSource(String source) {
        this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
    }

    /**
     * A null map yields null. If the job id is in the cached withdraw list, that id is removed
     * from the list and null is returned, so only the first message for a withdrawn job is
     * dropped. Otherwise the job is loaded by id. The id must be non-null whenever the withdraw
     * list is non-empty, since toString is called on it.
     */
    public JobEntity extraMessageToJob(Map jsonObject) {
        if (jsonObject != null) {
            String configuration = (String)jsonObject.get("jobHandlerConfiguration");
            if (WfUtils.isNotEmpty(configuration))
                WfUtils.restoreRequestContext(configuration);
            Long id = (Long)jsonObject.get("id");
            String[] withdrawBizJobIds = WfCacheHelper.getWithdrawDeleteBizJobIds();
            if (withdrawBizJobIds != null && withdrawBizJobIds.length > 0) {
                String targetJobId = id.toString();
                for (String jobId : withdrawBizJobIds) {
                    if (jobId.equals(targetJobId)) {
                        WfCacheHelper.removerWithdrawDeleteBizJobIds(targetJobId);
                        return null;
                    }
                }
            }
            return findJob(id, false);
        }
        return null;
    }

    /**
     * Finishing a job here means deleting its row.
     */
    public void notifyJobFinished(ExecuteJob jobEntity) {
        deleteJob(jobEntity);
    }

    public void deleteJob(ExecuteJob jobEntity) {
        JobDAO dao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        dao.deleteJob((JobEntity)jobEntity);
    }

    public JobEntity findJob(Long id, boolean cache) {
        JobDAO jobDao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        return jobDao.findById(id, this.dbRouteKey);
    }

    public List<JobEntity> findExpiredJobs(String dbKey) {
        List<JobEntity> result = new ArrayList<>();
        JobDAO jobDao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        List<JobEntity> ret = jobDao.findExpiredJobs(dbKey);
        if (ret != null && ret.size() > 0) {
            // One calendar is reused for every entity. setTime resets it on each pass before
            // minutes are added.
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            for (JobEntity entity : ret) {
                if (WfUtils.isEmpty(entity.getId()))
                    continue;
                // If lock info exists for the root job's execute key, another executor is running
                // the job, so no new message is produced for it.
                DLockInfo tmp = DLock.getLockInfo(String.format("wf/jobexecute/%s", new Object[] { entity.getRootJobId() }));
                if (tmp != null) {
                    this.logger.info(String.format("job[%s] 正在被执行,不会重复发送消息。", new Object[] { entity.getId() }));
                } else {
                    boolean executing = false;
                    // A leftover executing flag in the cache is cleared here, and the job is
                    // marked executing so its state is reset to PREEXECUTING below.
                    if (WfCacheHelper.isCurrentExecuting(entity.getId(), entity.getBusinessKey())) {
                        WfCacheHelper.removeCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
                        executing = true;
                        this.logger.info(String.format("job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。", new Object[] { entity.getId() }));
                    }
                    try {
                        // With no retries left, the job leaves the retry cycle. e stays null when
                        // the job has no stored exception message.
                        if (entity.getRetries() < 1) {
                            WFEngineException e = null;
                            if (WfUtils.isNotEmpty(entity.getExceptionMessage()))
                                e = new WFEngineException(new RuntimeException(entity.getExceptionMessage()), WFErrorCode.jobUnKnowError(), ResManager.loadKDString("未知异常", "DistributeJobHandleStrategy_1", "bos-wf-engine", new Object[0]));
                            // If this per-job lock is not taken, the job is left untouched for
                            // this sweep. Either way, the continue skips the re-lock below.
                            try (DLock lock = DLock.create(String.format("wf/movetodeadjob/%s", new Object[] { entity.getId() }), String.format(ResManager.loadKDString("移动到重试JOB[%s]", "DistributeJobHandleStrategy_2", "bos-wf-engine", new Object[0]), new Object[] { entity.getId() })).fastMode()) {
                                boolean lockNotNeededOrSuccess = lock.tryLock(60000L);
                                if (lockNotNeededOrSuccess) {
                                    DeadLetterJobEntity deadJob = (DeadLetterJobEntity)this.pf.getCommandExecutor().execute(new GetSingleEntityCmd(entity.getRootJobId(), "wf_deadletterjob"));
                                    // The dead-letter record is keyed by root job id and created
                                    // in a new transaction only if absent, so repeated sweeps add
                                    // no duplicates. The job row is deleted whenever the lock was
                                    // held.
                                    if (deadJob == null) {
                                        CommandConfig commandConfig = this.pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                                        this.pf.getCommandExecutor().execute(commandConfig, new DeadLetterJobLastHandleCmd(entity, (Throwable)e, true));
                                    } 
                                    deleteJob(entity);
                                }
                                continue;
                            }
                        } 
                        // A separate transaction per job means a failed update rolls back only
                        // that job, and the loop goes on.
                        TXHandle h = TX.requiresNew();
                        try {
                            gregorianCalendar.setTime(this.pf.getClock().getCurrentTime());
                            // The lock expires now plus the configured lock time; with 5 minutes
                            // and a current time of 10:00, it expires at 10:05.
                            gregorianCalendar.add(Calendar.MINUTE, this.pf.getAsyncJobLockTimeInMinutes());
                            entity.setLockExpirationTime(gregorianCalendar.getTime());
                            entity.setLockOwnerId(this.pf.getAsyncExecutor().getLockOwner());
                            entity.setRetries(entity.getRetries() - 1);
                            // Example: retries 2 becomes 1 and the state is EXECUTING, so the job
                            // is reset to PREEXECUTING. Retries 3 becomes 2, which is not below 2,
                            // so the state is kept unless the cache flag was set.
                            executing = (executing || (entity.getRetries() < 2 && JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState())));
                            if (executing)
                                entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                            jobDao.update(dbKey, entity);
                            // Only jobs whose update did not throw are returned for dispatch.
                            result.add(entity);
                        } catch (Exception e) {
                            this.logger.info(String.format("reLock job[%s] is error because of [%s]", new Object[] { entity.getId(), e.getMessage() }));
                            h.markRollback();
                        } finally {
                            h.close();
                        } 
                    } catch (Exception e) {
                        // Errors outside the inner transaction, such as in the dead-letter path,
                        // are logged per job, and the loop moves on to the next entity.
                        this.logger.error(String.format("job[%s] occurs error when acquiring query in distributejob, error msg is [%s]", new Object[] { entity.getId(), e.getMessage() }));
                    } 
                } 
            } 
        } 
        return result;
    }

    public void updateJobState(ExecuteJob wfJob, boolean cache) {
        JobDAO dao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        dao.updateState(this.dbRouteKey, wfJob);
    }

	@Override
	public void updateJobErrorMsg(Long jobId, String error) {
		JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		dao.updateErrorMsg(dbRouteKey, jobId, error);
	}
}
