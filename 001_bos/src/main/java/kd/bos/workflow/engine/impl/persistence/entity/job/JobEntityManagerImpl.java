/*
 * Persists workflow jobs: it inserts them, finds active ones (states CREATED, PREEXECUTING,
 * EXECUTING) by execution, process instance, business key or root job, and deletes them. The main
 * path is findJobsToExecute, which reads a look-back window and a row limit from the config center
 * and loads jobs whose lock expiration falls inside that window. It skips jobs whose root job
 * holds a DLock, hands jobs with no retries left to dead letter handling, and decrements retries
 * on the rest. The jobs it keeps are then batch-saved through saveToDB. Deleting a job also lowers
 * the owning execution's job count when counting is enabled.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.DeadLetterJobLastHandleCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.SuspendJobsByProcInstMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class JobEntityManagerImpl extends AbstractEntityManager<JobEntity> implements JobEntityManager {
	/**
	 * Shared by every call of findJobsByProcessInstanceId and passed to getList together with the
	 * process instance id.
	 */
	private SuspendJobsByProcInstMatcher suspendJobMatcher = new SuspendJobsByProcInstMatcher();

	public JobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public JobEntityImpl create(String dynObjTypeName) {
		return new JobEntityImpl(dynObjTypeName);
	}

	@Override
	public boolean insertJobEntity(JobEntity timerJobEntity) {
		return doInsert(timerJobEntity, true);
	}

	@Override
	public void insert(JobEntity jobEntity, boolean fireCreateEvent) {
		doInsert(jobEntity, fireCreateEvent);
	}
	
	/**
	 * Always returns true, so insertJobEntity never reports failure through its return value. The
	 * root job id is read back after super.insert, and a job with no root of its own becomes its
	 * own root.
	 */
	protected boolean doInsert(JobEntity jobEntity, boolean fireCreateEvent) {

		super.insert(jobEntity, fireCreateEvent);
		if(WfUtils.isEmpty(jobEntity.getRootJobId())) {
			jobEntity.setRootJobId(jobEntity.getId());
		}
		return true;
	}
	

	@SuppressWarnings("deprecation")
	@Override
	public List<JobEntity> findJobsToExecute(Page page) {
		List<JobEntity> result = new ArrayList<>();
		// A single clock reading is used as both the upper bound of the query window and the base
		// for its lower bound.
		Date now = getClock().getCurrentTime();
		
		// look-back window in days, configurable
		Object val = WfConfigurationUtil.getConfigCenterVal("acquireStep");
		int step = 2;
		// A missing or non-numeric setting leaves the default of 2 days in place; a parse failure
		// is only logged.
		try {
			if(val != null)
				step = Integer.parseInt(String.valueOf(val));
		} catch (Exception e) {
			logger.error(String.format("val\u5728step\u7c7b\u578b\u8f6c\u6362\u65f6\u51fa\u9519\uff01\u539f\u56e0\uff1a%s", e.getMessage()));
		}
		
		// maximum number of jobs fetched per run, configurable
		val = WfConfigurationUtil.getConfigCenterVal("acquire.limit");
		int limit = 100;
		// As with step, an unparsable limit is logged and the default of 100 rows is kept.
		try {
			if(val != null)
				limit = Integer.parseInt(String.valueOf(val));
		} catch (Exception e) {
			logger.error(String.format("val\u5728limit\u7c7b\u578b\u8f6c\u6362\u65f6\u51fa\u9519\uff01\u539f\u56e0\uff1a%s", e.getMessage()));
		}
		
		// With step 2 this gives now minus 2 * 86,400,000 = 172,800,000 ms. The long literals keep
		// the product in long arithmetic, so a large step cannot overflow int.
		Date startTime = new Date(now.getTime() - step * 24L * 60L * 60L * 1000L);

		List<String> param = new ArrayList<String>();
		param.add(JobStateEnum.CREATED.getNumber());
		param.add(JobStateEnum.PREEXECUTING.getNumber());
		param.add(JobStateEnum.EXECUTING.getNumber());
		// The window is inclusive at both ends: lockExpirationTime between startTime and now,
		// restricted to the three active states and capped at limit rows.
		EntityQueryBuilder<JobEntity> eb = createQueryBuilder().addFilter("lockExpirationTime", ">=", startTime)
				.addFilter("lockExpirationTime", "<=", now).addFilter("state", "in", param).setLimit(limit);
		List<JobEntity> ret = findByQueryBuilder(eb, false);
		if (ret != null && ret.size() > 0) {
			for (JobEntity entity : ret) {
				// Entities without an id are skipped before any lock or cache lookup.
				if (WfUtils.isEmpty(entity.getId()))
					continue;

				// skip jobs whose root job is currently held by an execution lock
				DLockInfo tmp = DLock.getLockInfo(String.format("wf/jobexecute/%s", entity.getRootJobId()));
				if(tmp != null) {
					logger.info(String.format("job[%s] \u6b63\u5728\u88ab\u6267\u884c,\u4e0d\u4f1a\u91cd\u590d\u53d1\u9001\u6d88\u606f\u3002", entity.getId()));
					continue;
				}
				
				boolean executing = false;
				// A job still flagged in the cache as executing has that flag cleared here. It is
				// then forced back to PREEXECUTING further down, if it reaches that step.
				if(WfCacheHelper.isCurrentExecuting(entity.getId(), entity.getBusinessKey())) {
					WfCacheHelper.removeCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
					executing = true;
					logger.info(String.format("job[%s] \u6b63\u5728\u88ab\u6267\u884c,\u8fd9\u4e48\u7f55\u89c1\u7684\u60c5\u51b5\u90fd\u88ab\u4f60\u9047\u5230\u4e86\uff0c\u5728\u6267\u884c\u6d88\u606f\u7684\u8fc7\u7a0b\u4e2d\uff0c\u670d\u52a1\u505c\u6b62\u4e86\uff0c\u6b64\u65f6job\u88ab\u9501\u5b9a\uff0c\u6807\u5fd7\u65e0\u6cd5\u89e3\u9664\uff0c\u53ea\u80fd\u624b\u5de5\u5904\u7406\u4e86\u3002", entity.getId()));
				}
				
				
				try {
					// no retries left: hand the job over to dead letter handling
					if (entity.getRetries() < 1) {
						// The exception passed to the dead letter command stays null unless the
						// job has a stored exception message.
						WFEngineException e = null;
						if(WfUtils.isNotEmpty(entity.getExceptionMessage())) {
							e = new WFEngineException(new RuntimeException(entity.getExceptionMessage()), WFErrorCode.jobUnKnowError(),ResManager.loadKDString("\u672a\u77e5\u5f02\u5e38,\u53ef\u80fd\u540e\u53f0\u8c03\u5ea6\u6216MQ\u51fa\u73b0\u5f02\u5e38\uff0c\u5bfc\u81f4\u65e0\u6cd5\u5904\u7406\uff0c\u8bf7\u5c1d\u8bd5\u624b\u5de5\u6fc0\u6d3b\u5f02\u5e38\u3002","JobEntityManagerImpl_1","bos-wf-engine",new Object[] {}));
						}
						try (DLock lock = DLock.create(String.format("wf/movetodeadjob/%s", entity.getId()), String.format(ResManager.loadKDString("\u79fb\u52a8\u5230\u91cd\u8bd5JOB[%s]", "JobEntityManagerImpl_2", "bos-wf-engine", new Object[0]), entity.getId()))
				                .fastMode()) {
				            // Waits up to 60 seconds for the per-job lock. If the lock is not
				            // obtained, the dead letter command is skipped for this round, but the
				            // continue below still drops the job from the result.
				            boolean lockNotNeededOrSuccess = lock.tryLock(60000L);
				            if(lockNotNeededOrSuccess)
				            	new DeadLetterJobLastHandleCmd(entity,e,false).execute(Context.getCommandContext());
				        } // lock released and closed
						continue;
					}
					// The lock properties are set before retries is decremented, and the entity is
					// only added to the result after both changes succeed.
					JobUtil.setJobLockProperty(entity, processEngineConfiguration, getAsyncExecutor());
					entity.setRetries(entity.getRetries() - 1);
					
					// Example: with retries 2, the decrement gives 1, which is below 2, so a job
					// in state EXECUTING is reset to PREEXECUTING. With retries 3 the decrement
					// gives 2, and the state is kept unless the cache flag set executing earlier.
					executing = executing ||((entity.getRetries() < 2) && JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState()));
					if(executing)
						entity.setState(JobStateEnum.PREEXECUTING.getNumber());
					
					result.add(entity);
				} catch (Exception e) {
					logger.error(String.format("job[%s] occurs error when acquiring query in wfs job, error msg is [%s]", entity.getId(), e.getMessage()));
				}
			}
		}
		// The jobs are saved after the loop, so the decremented retries and changed states are
		// persisted in one batch.
		saveToDB(result);
		return result;
	}
	
	/**
	 * Does nothing for a null or empty list. Otherwise it saves the entities' DynamicObjects in a
	 * single SaveServiceHelper call under a handle from TX.requiresNew.
	 */
	private void saveToDB(List<JobEntity> result) {
		if(result == null || result.isEmpty())
			return;
		
		TXHandle h = TX.requiresNew();
		try {
			int size = result.size();
			DynamicObject[] objs = new DynamicObject[size];
			for (int i = 0; i < size; i++)
				objs[i] = result.get(i).getDynamicObject();
			SaveServiceHelper.save(objs);
		} 
		catch (Exception e) {
			logger.info(String.format("saveToDB is error because of [%s]", WfUtils.getExceptionStacktrace(e)));
			h.markRollback();
		}
		finally {
			// Closing in finally releases the handle on both the success path and the failure
			// path.
			h.close();
		}
	}

	@Override
	public List<JobEntity> findJobsByExecutionId(Long executionId) {
		EntityQueryBuilder<JobEntity> eb = createQueryBuilder().addFilter("executionId", executionId)
				.addFilter("state", "in", new String[] {JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber()});

		return findByQueryBuilder(eb);
	}

	@Override
	public List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId) {
		return findJobsByProcessInstanceId(processInstanceId, null);
	}

	@Override
	public List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId, String fields) {
		EntityQueryBuilder<JobEntity> eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId)
				.addFilter("state", "in", new String[] {JobStateEnum.CREATED.getNumber(),
						JobStateEnum.PREEXECUTING.getNumber(),
						JobStateEnum.EXECUTING.getNumber()});
		if(WfUtils.isNotEmpty(fields))
			eb.setSelectFields(fields);
		return getList(eb, suspendJobMatcher, processInstanceId, true);
	}
	
	@Override
	public List<JobEntity> findJobByMsgTypeAndBusKey(String[] type, String businessKey){
		List<JobEntity> list = new ArrayList<>();
		if(type != null && type.length > 0) {
			QFilter q1 = new QFilter("businessKey", "=", businessKey);
			QFilter q2 = new QFilter("jobHandlerType", "in", type);
			QFilter q3 = new QFilter("state", "in", new String[] {JobStateEnum.CREATED.getNumber(),
					JobStateEnum.PREEXECUTING.getNumber(),
					JobStateEnum.EXECUTING.getNumber()});
			QFilter[] q = {q1, q2, q3};
			list = findByQueryFilters(q);
		}
		return list;
	}

	/**
	 * The deleted-entity event is dispatched only when the dispatcher is enabled, and only after
	 * super.delete has run.
	 */
	@Override
	public void delete(JobEntity jobEntity) {
		super.delete(jobEntity);

		if (getEventDispatcher().isEnabled()) {
			getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, this));
		}
	}

	@Override
	public void delete(JobEntity entity, boolean fireDeleteEvent) {
		if (WfUtils.isNotEmpty(entity.getExecutionId()) && isExecutionRelatedEntityCountEnabledGlobally()) {
			CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager()
					.findById(entity.getExecutionId());
			if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
				executionEntity.setJobCount(executionEntity.getJobCount() - 1);
			}
		}

		super.delete(entity, fireDeleteEvent);
	}

	/**
	 * Detaches the job from its execution's job list. It does nothing when the execution id is
	 * empty or no execution is found.
	 */
	protected void removeExecutionLink(JobEntity jobEntity) {
		if (WfUtils.isNotEmpty(jobEntity.getExecutionId())) {
			ExecutionEntity execution = getExecutionEntityManager().findById(jobEntity.getExecutionId());
			if (execution != null) {
				execution.getJobs().remove(jobEntity);
			}
		}
	}

	@Override
	public Class<? extends JobEntity> getManagedEntityClass() {
		return JobEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "id,jobType,"
			+ "lockExpirationTime,exclusive,lockOwnerId,"
			+ "executionid,processinstanceid,processdefinitionid,"
			+ "retries,entityNumber,businessKey,"
			+ "operation,exceptionmessage,duedate,repeat,"
			+ "jobhandlertype,jobhandlerconfiguration,createdate,modifydate,"
			+ "elementid,"
			+ "srcjobid,"
			+ "rootTraceNo,executor,success,endTime,duration,"
			+ "state,"
			+ "source,"
			
			+"rootJobId,biztraceno,orgunitid,orgviewid";
			
	}

	@Override
	public JobEntity findLastestJobByRootJobId(Long rootJobId) {
		EntityQueryBuilder<JobEntity> eb = createQueryBuilder()
				.addFilter("rootJobId", rootJobId)
				.orderBy("createDate desc"); // newest job of the root job first
		List<JobEntity> list = findByQueryBuilder(eb);
		if(list != null && list.size() > 0)
			return list.get(0);
		
		return null;
	}

	@Override
	public void deleteJobByBusinessKey(String businessKey) {
		 QFilter[] filters = new QFilter[] {new QFilter("businessKey", "=", businessKey)};
		 deleteByFilters(filters);
	}
	
	@Override
	public List<JobEntity> findJobsByBusinessKey(String businessKey, String fields) {
		EntityQueryBuilder<JobEntity> eb = createQueryBuilder()
			.addFilter("businessKey", businessKey)
			.addFilter("state", "in", new String[] {JobStateEnum.CREATED.getNumber(),
						JobStateEnum.PREEXECUTING.getNumber(),
						JobStateEnum.EXECUTING.getNumber()})
			.setSelectFields(WfUtils.isEmpty(fields) ? getSelectFields() : fields);
		return findByQueryBuilder(eb);
	}
	
	@Override
	public List<JobEntity> findJobsByBusinessKeys(List<String> businessKeys, String fields) {
		EntityQueryBuilder<JobEntity> eb = createQueryBuilder()
			.addFilter("businessKey", "in", businessKeys.toArray(new String[businessKeys.size()]))
			.addFilter("state", "in", new String[] {JobStateEnum.CREATED.getNumber(),
					  JobStateEnum.PREEXECUTING.getNumber(),
					  JobStateEnum.EXECUTING.getNumber()})
			.setSelectFields(WfUtils.isEmpty(fields) ? getSelectFields() : fields);
		return findByQueryBuilder(eb);
	}
	
}
