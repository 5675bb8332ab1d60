/*
 * Handles event jobs stored through EvtJobDAO in the database selected by a route key derived from
 * the job source. Callers set the source and engine configuration first; findJob, updateJobState
 * and updateJobErrorMsg then use that route key. findExpiredJobs scans expired jobs in a given
 * database: jobs with no retries left are moved to the dead-letter table and deleted, while the
 * rest are relocked, have one retry used and are returned for another run. Each of those two paths
 * holds a distributed lock keyed by the job id. notifyJobFinished removes a completed job.
 */
package kd.bos.bec.engine.consumer;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class DistributeEvtJobHandleStrategy implements JobHandleStrategy {
    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * Supplies the command executor, clock, lock duration and lock owner, all used only by
     * findExpiredJobs.
     */
    private ProcessEngineConfigurationImpl pf;
    /**
     * Null until setSource runs, so setSource must come before any lookup or update that routes by
     * it.
     */
    private String dbRouteKey;

    public DistributeEvtJobHandleStrategy(){}

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    @Override
    public void setSource(String source) {
        this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
    }

    @Override
    public EvtJobEntity extraMessageToJob(Map jsonObject) {
        // A null map yields null rather than a job.
        if (jsonObject != null) {
            String configuration = (String) jsonObject.get("jobHandlerConfiguration");
            if (WfUtils.isNotEmpty(configuration)) {
                WfUtils.restoreRequestContext(configuration);
            }
            // The id entry must hold a Long, or this cast throws.
            Long id = (Long) jsonObject.get("id");
            // 查询一次，拼装完整信息
            return findJob(id, false);
        }
        return null;
    }

    @Override
    public void notifyJobFinished(ExecuteJob jobEntity) {
        if (jobEntity != null) {
            logger.info(String.format(ResManager.loadKDString("消息[%s]执行完毕，从[%s]中删除.","DistributeJobHandleStrategy_5","bos-wf-engine"), jobEntity.getId(), jobEntity.getSource()));
            deleteJob(jobEntity);
        }
    }

    @Override
    public void deleteJob(ExecuteJob jobEntity) {
        // The DAO is resolved as a registered singleton on each call rather than held in a field.
        final EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        dao.deleteJob((EvtJobEntity) jobEntity);
    }

    @Override
    public EvtJobEntity findJob(Long id, boolean cache) {
        final EvtJobDAO jobDao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        return jobDao.findById(id, this.dbRouteKey);
    }

    @Override
    public List<EvtJobEntity> findExpiredJobs(String dbKey) {
        List<EvtJobEntity> result = new ArrayList<>();
        final EvtJobDAO jobDao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        List<EvtJobEntity> ret = jobDao.findExpiredJobs(dbKey);
        if (ret != null && !ret.isEmpty()) {
            // One calendar serves every entity; setTime resets it each time, so no value carries
            // over between jobs.
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            for (EvtJobEntity entity : ret) {
                if (WfUtils.isEmpty(entity.getId())) {
                    continue;
                }
                boolean executing = false;
                // A root job still marked as executing is skipped and left for manual handling, as
                // the log text says.
                if (WfCacheHelper.isCurrentExecutingJob(entity.getRootJobId())) {
                    logger.info(String.format("job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。", entity.getId()));
                    continue;
                }
                try {
                    // Retries below 1 go to the dead-letter path; e.g. a job with 1 retry is
                    // relocked and returned with 0, and the next expired scan moves it to dead
                    // letters.
                    if (entity.getRetries() < 1) {
                        //移动到死信
                        WFEngineException e = null;
                        // A stored message becomes the exception passed to the move; without one,
                        // null is passed.
                        if (WfUtils.isNotEmpty(entity.getExceptionMessage())) {
                            e = new WFEngineException(new RuntimeException(entity.getExceptionMessage()), WFErrorCode.jobUnKnowError(), ResManager.loadKDString("未知异常","DistributeJobHandleStrategy_1","bos-wf-engine"));
                        }
                        try (DLock lock = DLock.create(String.format("wf/movetodeadjob/%s", entity.getId()), String.format(ResManager.loadKDString("移动到重试JOB[%s]","DistributeJobHandleStrategy_2","bos-wf-engine"), entity.getId())).fastMode()) {
                            // Waits up to 60000 ms; if the lock is not obtained the job is left
                            // untouched for a later scan.
                            boolean lockNotNeededOrSuccess = lock.tryLock(60000);
                            if (lockNotNeededOrSuccess) {

                                DynamicObject queryDLJob = null;
                                try {
                                    // A load failure is logged and treated as no existing
                                    // dead-letter record.
                                    queryDLJob = BusinessDataServiceHelper.loadSingle(entity.getRootJobId(), "evt_deadletterjob");
                                } catch (Exception exception) {
                                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(exception));
                                }
                                // The dead-letter record is written only when none exists for the
                                // root id, and the job is deleted in both cases, so repeated scans
                                // do not duplicate it.
                                if (queryDLJob == null) {
                                    // Runs in a new transaction so the move commits independently
                                    // of the caller.
                                    CommandConfig commandConfig = this.pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                                    this.pf.getCommandExecutor().execute(commandConfig, new MoveEvtJobToDeadLetterJobCmd(entity, e));
                                }
                                deleteJob(entity);
                            }
                        }
                        // Skips relocking whether or not the dead-letter lock was obtained.
                        continue;
                    }

                    try (DLock lock = DLock.create(String.format("wf/lockjob/%s", entity.getId()), String.format(ResManager.loadKDString("锁定JOB[%s]","DistributeJobHandleStrategy_3","bos-wf-engine"), entity.getId())).fastMode()) {
                        boolean lockNotNeededOrSuccess = lock.tryLock(60000);
                        if (lockNotNeededOrSuccess) {
                            //消息成功抢占
                            TXHandle txHandle = TX.requiresNew();
                            try {
                                gregorianCalendar.setTime(this.pf.getClock().getCurrentTime());
                                // Lock expiry is the engine clock plus the configured minutes;
                                // e.g. 10:00 with 5 gives 10:05.
                                gregorianCalendar.add(GregorianCalendar.MINUTE, this.pf.getAsyncJobLockTimeInMinutes());
                                entity.setLockExpirationTime(gregorianCalendar.getTime());
                                entity.setLockOwnerId(this.pf.getAsyncExecutor().getLockOwner());
                                entity.setRetries(entity.getRetries() - 1);
                                // With executing starting false, this resets an EXECUTING job to
                                // PREEXECUTING only when its retries after decrement are below 2;
                                // e.g. 2 becomes 1 and resets, 3 becomes 2 and stays EXECUTING.
                                executing = executing || entity.getRetries() < 2 && JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState());
                                if (executing) {
                                    entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                                }
                                jobDao.update(dbKey, entity);
                                result.add(entity);
                            } catch (Exception e) {
                                logger.info(String.format("reLock job[%s] is error because of [%s]", entity.getId(), e.getMessage()));
                                txHandle.markRollback();
                            } finally {
                                txHandle.close();
                            }
                        }
                    }

                } catch (Exception e) {
                    // A failure on one job is logged and the loop moves on to the next.
                    logger.error(String.format("job[%s] occurs error when acquiring query in distributejob, error msg is [%s]", entity.getId(), WfUtils.getExceptionStacktrace(e)));
                }
            }
        }
        return result;
    }

    @Override
    public void updateJobState(ExecuteJob wfJob, boolean cache) {
        EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        dao.updateState(dbRouteKey, wfJob);
    }

    @Override
    public void updateJobErrorMsg(Long jobId,String error){
        // Writes through JobDAO rather than EvtJobDAO, using the same route key.
        JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        dao.updateErrorMsg(dbRouteKey,jobId,error);
    }
}
