/*
 * Stores, finds and acquires event jobs held in the "evt_job" entity. Inserts give each job a root
 * job id. Lookups work by root trace number or by root event instance id. findEvtJobsToExecute
 * loads a capped batch of jobs whose lock has expired within a configurable window of days and
 * whose state is created, pre-executing or executing. Jobs with no retries left are moved to dead
 * letter under a distributed lock. The rest are relocked and have their retries reduced in their
 * own transaction, and only these relocked jobs are returned.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class EvtJobEntityManagerImpl extends AbstractEntityManager<EvtJobEntity> implements EvtJobEntityManager {

    public EvtJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "evt_job";
    }

    @Override
    public Class<? extends EvtJobEntity> getManagedEntityClass() {
        return EvtJobEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Every load in this class reads these columns, so a new field on EvtJobEntity is only
        // filled if it is added here.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid," +
                "retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype," +
                "jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo,executor,success,endTime,duration,state,source,rootJobId,srcTraceId,bizKey,rootEventInstId";
    }

    @Override
    public List<EvtJobEntity> findEvtJobsToExecute(Page page) {
        List<EvtJobEntity> result = new ArrayList<>();
        Date now = getClock().getCurrentTime();
        // Both settings come from the config center and are read as text. A parse failure keeps
        // whatever was set before it: if the step parses but the count does not, the parsed step
        // stays and the count falls back to 50.
        Object val = WfConfigurationUtil.getConfigCenterVal("acquireStepBec");
        Object countVal = WfConfigurationUtil.getConfigCenterVal("acquireCountBec");
        int step = 3;
        int count = 50;
        try {
            if (val != null) {
                step = Integer.parseInt(String.valueOf(val));
            }
            if (countVal != null) {
                count = Integer.parseInt(String.valueOf(countVal));
            }
        } catch (Exception e) {
            logger.error("val在类型转换时出错！原因：%s" + e.getMessage());
        }
        // The window reaches back step days from now. With the default step of 3 this is now minus
        // 3 × 86,400,000 = 259,200,000 ms. The 24L literal turns the product into a long, so large
        // step values do not wrap around as int.
        Date startTime = new Date(now.getTime() - step * 24L * 60L * 60L * 1000L);
        List<String> param = new ArrayList<>();
        param.add(JobStateEnum.CREATED.getNumber());
        param.add(JobStateEnum.PREEXECUTING.getNumber());

        param.add(JobStateEnum.EXECUTING.getNumber());
        QFilter lockTimeLargeFilter = new QFilter("lockExpirationTime", ">=", startTime);
        QFilter lockTimeLessFilter = new QFilter("lockExpirationTime", "<=", now);
        QFilter stateFilter = new QFilter("state", "in", param);
        QFilter[] filters = new QFilter[]{lockTimeLargeFilter, lockTimeLessFilter,stateFilter};
        // Sorting by lockExpirationTime descending with a limit of count means the most recently
        // expired locks are taken first, at most count of them per call.
        DynamicObject[] dys = BusinessDataServiceHelper.load("evt_job", getSelectFields(), filters, "lockExpirationTime desc", count);
        List<EvtJobEntity> ret = new ArrayList<>(dys.length);
        if (dys != null && dys.length > 0) {
            for (DynamicObject t : dys) {
                ret.add(create(t));
            }
        }

        if (ret != null && !ret.isEmpty()) {
            for (EvtJobEntity entity : ret) {
                // Rows without an id are skipped and never returned.
                if(WfUtils.isEmpty(entity.getId()))
                    continue;
                // A job whose root job is marked as currently executing in the cache is left alone
                // and not relocked in this pass.
                if (WfCacheHelper.isCurrentExecutingJob(entity.getRootJobId())) {
                    logger.info(String.format("job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。", entity.getId()));
                    continue;
                }
                try {
                    // Retries of 0 or below send the job to dead letter, and the continue keeps it
                    // out of the result. An exception is built only when a message was stored;
                    // otherwise the command receives null.
                    if (entity.getRetries() < 1) {
                        WFEngineException engineEx = null;
                        if (WfUtils.isNotEmpty(entity.getExceptionMessage())) {
                            engineEx = new WFEngineException(new RuntimeException(entity.getExceptionMessage()), WFErrorCode.jobUnKnowError(), ResManager.loadKDString("未知异常", "JobEntityManagerImpl_1", "bos-wf-engine"));
                        }
                        // The lock key is per job id, so two acquirers cannot move the same job at
                        // once. If tryLock returns false the move is simply skipped until a later
                        // pass.
                        try (DLock lock = DLock.create(String.format("wf/movetodeadjob/%s", entity.getId()), String.format(ResManager.loadKDString("移动到重试JOB[%s]", "JobEntityManagerImpl_2", "bos-wf-engine"), entity.getId())).fastMode()) {
                            boolean lockNotNeededOrSuccess = lock.tryLock(60000);
                            if (lockNotNeededOrSuccess) {
                                new MoveEvtJobToDeadLetterJobCmd(entity, engineEx).execute(Context.getCommandContext());
                            }
                        }
                        continue;
                    }
                    try (DLock lock = DLock.create(String.format("wf/lockjob/%s", entity.getId()), String.format(ResManager.loadKDString("锁定JOB[%s]", "JobEntityManagerImpl_3", "bos-wf-engine"), entity.getId())).fastMode()) {
                        boolean lockNotNeededOrSuccess = lock.tryLock(60000);
                        if (lockNotNeededOrSuccess) {
                            //新事务进行锁定和重试次数减少操作
                            TXHandle h = TX.requiresNew();
                            try{
                                JobUtil.setJobLockProperty(entity, processEngineConfiguration, getAsyncExecutor());
                                entity.setRetries(entity.getRetries() - 1);
                                // Example: retries 2 becomes 1, and if the state is EXECUTING it
                                // changes to PREEXECUTING. Retries 3 becomes 2, and an EXECUTING
                                // job keeps its state.
                                boolean executing = entity.getRetries() < 2 && JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState());
                                //剩余重试次数不足2次且仍处于执行中的Job，回到预执行状态
                                if(executing){
                                    entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                                }
                                SaveServiceHelper.save(new DynamicObject[]{entity.getDynamicObject()});
                                result.add(entity);
                            } catch (Exception ex) {
                                logger.info(String.format("reLock job[%s] is error because of [%s]", entity.getId(), ex.getMessage()));
                                h.markRollback();
                            } finally {
                                h.close();
                            }
                        }
                    }
                }catch(Exception e){
                    // A failure on one job is logged and the loop goes on with the next job.
                    logger.error(String.format("job[%s] occurs error when acquiring query in wfs job, error msg is [%s]", entity.getId(), e.getMessage()));
                }
            }
        }
        return result;
    }

    @Override
    public boolean insertJobEntity(EvtJobEntity job) {
        return doInsert(job, true);
    }

    @Override
    public void insert(EvtJobEntity jobEntity, boolean fireCreateEvent) {
        this.doInsert(jobEntity, fireCreateEvent);
    }

    protected boolean doInsert(EvtJobEntity jobEntity, boolean fireCreateEvent) {
        // The root job id defaults to the job's own id, given here before the insert so that the
        // root is stored with the row (the consumer reads it back from there).
        if (WfUtils.isEmpty(jobEntity.getRootJobId())) {
            if (jobEntity.getId() == null) {
                // The id is generated from the ORM sequence for "evt_job" when none is set yet, so
                // the root id can copy it.
                jobEntity.setId(ORM.create().genLongId(getEntityName()));
            }
            jobEntity.setRootJobId(jobEntity.getId());
        }
        super.insert(jobEntity, fireCreateEvent);
        // Returns true whenever super.insert returns normally.
        return true;
    }

    @Override
    public EvtJobEntity findByTraceId(String srcTraceId) {
        // The parameter is matched against the rootTraceNo field. Only the first of the matching
        // rows is returned, and null is returned when none match.
        EntityQueryBuilder<EvtJobEntity> eb = createQueryBuilder().addFilter("rootTraceNo", "=", srcTraceId);
        List<EvtJobEntity> ret = findByQueryBuilder(eb, false);
        if (ret.isEmpty()) return null;
        return ret.get(0);
    }

    @Override
    public List<EvtJobEntity> findByRootEvtInstIds(Long firstEvtInstId) {
        // Returns every job whose rootEventInstId equals the given id, or an empty list.
        EntityQueryBuilder<EvtJobEntity> eb = createQueryBuilder().addFilter("rootEventInstId", "=", firstEvtInstId);
        return findByQueryBuilder(eb, false);
    }

}
