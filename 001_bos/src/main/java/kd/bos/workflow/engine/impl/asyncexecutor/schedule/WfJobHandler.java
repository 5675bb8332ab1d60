/*
 * Executes a workflow job delivered by a scheduler message. Two devops job types are handled
 * directly and return. Any other job gets a JobHandleStrategy from the message's source, which
 * turns the message into a JobEntity. That job runs through ExecuteAsyncRunnable while holding a
 * distributed lock on its root job id, plus an optional business lock taken from its
 * RepeatJobModel. WfCacheHelper entries mark the job as executing during the run so duplicate
 * deliveries are skipped. Failures write the stack trace to the job through the strategy and are
 * rethrown, and the finally block clears the trace context and may clear cache entries for
 * address-process-event jobs.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowDevopsService;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.ExecuteAsyncRunnable;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The engine configuration given at construction is passed to the strategy and to every
 * ExecuteAsyncRunnable this handler creates.
 */
public class WfJobHandler extends AbstractJobHandler {
	private static Log log = LogFactory.getLog(WfJobHandler.class);
	private ProcessEngineConfigurationImpl processEngineConfiguration;

	public WfJobHandler(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	protected ObjectFactory objectFactory = null;

	@Override
	public void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo) {

		// Both arguments are checked here, but the jobInfo argument is then replaced by the one
		// fetched from the message, so only its nullness matters.
		if (messageInfo == null || jobInfo == null) {
			log.info("接收到的信息为空,这怎么可能？-------------");
			return;
		}
		String taskId = messageInfo.getTaskId();
		Long jobId = null;
		jobInfo = messageInfo.fetchJobInfo();
		log.info(String.format("prepare to execute schedule task [%s]", taskId));
		long start = System.currentTimeMillis();
		JobHandleStrategy strategy = null;
		// Stays empty unless the job is an address-process-event. The finally block only does its
		// cache cleanup when this value is non-empty.
		String needDeleteInprocessCachePK = "";
		try {
			// The job payload travels as the "job" entry of the params map. A missing entry is
			// logged below as a mis-scheduled message.
			Map jsonObject =(Map) jobInfo.getParams().get("job");

			if (jsonObject != null) {
				// Devops job types bypass strategy lookup, locking and the executing cache
				// entirely.
				if ("async-devops-testmqschedule-job".equals(jsonObject.get("jobHandlerType"))) {
					WorkflowDevopsService.create().finishTestingMsgJobToMq((Long)jsonObject.get("id"));
					return;
				} else if ("async-devops-recoversyserror-job".equals(jsonObject.get("jobHandlerType"))) {
					WorkflowDevopsService.create().repairSysErrorProcessInstance();
					return;
				} else {
					String source = (String)jsonObject.get("source");
					// A null strategy means the source has no parser; the message is logged and
					// dropped without error.
					strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "");
					if (strategy != null) {
						strategy.setSource(source);
						strategy.setProcessEngineConfiguration(processEngineConfiguration);

						// A null result is treated as the job having already been processed
						// elsewhere.
						JobEntity wfJob = (JobEntity) strategy.extraMessageToJob(jsonObject);

						if (wfJob != null) {

							if ("address-process-event".equals(wfJob.getJobHandlerType())) {
								needDeleteInprocessCachePK = wfJob.getBusinessKey();
							}
							RepeatJobModel repeatJob = wfJob.getRepeatJobModel();
							WfTraceType.getOrCreate().setJobInfo(wfJob, repeatJob);
							jobId = wfJob.getId();
							// This cache check runs before taking the lock, so a duplicate
							// delivery of a job already in progress returns without touching the
							// lock or the job row.
							if (WfCacheHelper.isCurrentExecuting(wfJob.getId(), wfJob.getBusinessKey())) {
								log.info(String.format("job[%s]正在执行，因为分布式锁会失效，所以用缓存正在运行的jobId来过滤，同时减轻锁的压力，这种情况很少见！", jobId));
								return;
							}

							// Keying the lock on the root job id makes every job that shares a
							// root run one at a time across servers.
							try (DLock lock = DLock
										.create(String.format("wf/jobexecute/%s", wfJob.getRootJobId()),
													String.format(ResManager.loadKDString("执行JOB[%s]",
																"WfJobHandler_1",
																"bos-wf-engine", new Object[0]), wfJob.getRootJobId())
										).fastMode()) {
								// Waits up to 60000 ms (60 s) for the root lock. On failure,
								// control goes to the else branch below instead of running.
								boolean lockNotNeededOrSuccess = lock.tryLock(60000);
								//doing execute job
								if (lockNotNeededOrSuccess) {
									try {
										wfJob.setRootTraceNo(RequestContext.get().getTraceId());
										wfJob.setExecutor(WfUtils.getServerHost());
										log.info(String.format("try to execute job[%s]", wfJob.getId()));
										// Marks the job as executing; the finally at the end of
										// this block removes the entry even when the run throws.
										WfCacheHelper.putCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey(), wfJob.getEntityNumber());
										WfCacheHelper.removeAddressPks(wfJob.getEntityNumber(), wfJob.getBusinessKey());
										// Running-type jobs also register their business key under
										// the entity number, in addition to the per-job entry.
										if (RuntimeUtil.isRunningJob(wfJob.getJobHandlerType())) {
											WfCacheHelper.putExecutingBusinesskeysByEntityNumber(wfJob.getBusinessKey(),
														wfJob.getEntityNumber());
											log.info(String.format("putExecutingBusinesskeysByEntityNumber[%s],businesskey[%s]", wfJob.getId(), wfJob.getBusinessKey()));
										}
										log.info(String.format("Job[%s][%s] is locked to execute", wfJob.getId(), wfJob.getRootJobId()));
										// 业务锁
										if (repeatJob != null && WfUtils.isNotEmpty(repeatJob.getLockKey())
													&& !WfUtils.isSyncRun()) {
											try (DLock tlock = DLock.create(
														String.format("wf/bizlock/%s", repeatJob.getLockKey()),
														String.format(ResManager.loadKDString("业务锁定[%s]",
																	"WfJobHandler_5",
																	"bos-wf-engine", new Object[0]), repeatJob.getLockKey())
											).fastMode()) {
												// Under DISCARD, a job that cannot get the business
												// lock within 60 s is not run. It is saved as
												// COMPLETED with a discard note appended to any
												// existing exception message.
												if (RepeatJobModel.JobLockedStrategy.DISCARD == repeatJob.getRepeatJobStrategy()) {
													boolean lockSuccess = tlock.tryLock(60000);
													if (lockSuccess) {
														ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
														asyncRunnable.run();
													} else {
														String msg = String
																	.format("Job[%s] type[%s] lockkey[%s] is locked and executing by another thread.",
																				jobId, wfJob.getJobHandlerType(), repeatJob.getLockKey());
														log.info(msg);
														wfJob.setState(JobStateEnum.COMPLETED.getNumber());
														String eMsg = wfJob.getExceptionMessage();
														if (WfUtils.isNotEmpty(eMsg)) {
															wfJob.setExceptionMessage(eMsg + " [discard because of locked]");
														} else {
															wfJob.setExceptionMessage("[discard because of locked]");
														}
														strategy.updateJobState(wfJob, false);
														// notifyJobFinished is called only when no wf_job
														// row with this id exists in the database queried
														// here.
														boolean sameDB = QueryServiceHelper.exists("wf_job", jobId);
														if (!sameDB) {
															strategy.notifyJobFinished(wfJob);
														}
													}
												} else {
													// Every strategy other than DISCARD blocks on lock()
													// with no timeout before running.
													tlock.lock();
													ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
													asyncRunnable.run();
												}
											}

										} else {
											ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
											asyncRunnable.run();
										}
									} finally {
										WfCacheHelper.removeCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey());
									}
								} else {
									// The root lock could not be taken within 60 s.
									String msg = String.format("Job[%s] is locked and executing by another thread,currentThread:[%s-%s]", jobId, Thread.currentThread().getId(), Thread.currentThread().getName());
									log.error(msg);
									// The job is deleted only when the cache does not show it
									// executing. If another thread is still running it, the job
									// row is left alone.
									boolean current = WfCacheHelper
												.isCurrentExecuting(wfJob.getId(), wfJob.getBusinessKey());
									if (!current) {
										log.info(String.format("job[%s] is removed because of has locked", jobId));
										strategy.deleteJob(wfJob);
									}
								}
						} // end of try lock

						if (wfJob != null) {

							// Finish events are dispatched only in testing mode with the
							// dispatcher enabled. A second event fires when the job's historic
							// process instance carries a testing plan id.
							if (processEngineConfiguration.getEventDispatcher().isEnabled() && WfUtils.isTesting()) {
								processEngineConfiguration.getEventDispatcher()
										.dispatchEvent(ActivitiEventBuilder.createEntityEvent(
												ActivitiEventType.JOB_EXECUTION_FINISH, wfJob));
								WorkflowService service = ServiceFactory.getService(WorkflowService.class);
								if (WfUtils.isNotEmpty(wfJob.getProcessInstanceId())) {
									HistoricProcessInstanceEntity hiproinst = (HistoricProcessInstanceEntity) service
											.getRepositoryService().findEntityById(wfJob.getProcessInstanceId(),
													"wf_hiprocinst", "testingPlanId");
									if (hiproinst != null && WfUtils.isNotEmpty(hiproinst.getTestingPlanId())) {
										processEngineConfiguration.getEventDispatcher()
												.dispatchEvent(ActivitiEventBuilder.createEntityEvent(
														ActivitiEventType.JOB_FINISH_DOTESTINGPLAN, wfJob));
									}
								}
							}
						}
						// Cost is measured from the start of execute, so it includes strategy
						// lookup and lock waiting.
						long end = System.currentTimeMillis();
						log.info(String.format("job[%s],taskId[%s] execute normally,cost [%s]ms", jobId, taskId,
									(end - start)));
						} else {
							log.info(String.format("从MQ获取到的job为空，可能job已经被处理了,消息task[%s]！", taskId));
						}
					} else {
						log.info(String.format("从MQ获取到的job为非法Job，source错误，无法找到解析类,消息task[%s],source[%s]！", taskId, source));
					}
				}
			} else {
				log.info(String.format("从MQ获取到的job为非法Job，未包含消息配置,消息task[%s],调度错了！", taskId));
			}
		} catch (Throwable exp) {
			long end = System.currentTimeMillis();
			String error = WfUtils.getExceptionStacktrace(exp);
			log.error(String.format("job[%s] is faild to execute with unknow exception,msg is [%s],cost [%s]ms",
						taskId, error, (end - start)));
			// jobId is still null if the failure happened before the job was parsed; then nothing
			// is written back.
			if (strategy != null && WfUtils.isNotEmpty(jobId)) {
				try {
					// A failure while recording the error is only logged, so the original
					// throwable is still the one rethrown.
					strategy.updateJobErrorMsg(jobId, error);
				} catch (Exception e) {
					log.info(e.getMessage());
				}
			}
			throw exp;
		} finally {
			// Clears the trace job info set earlier, so it cannot leak into the next message
			// handled on this thread.
			WfTraceType.getOrCreate().clear();

			if (WfUtils.isNotEmpty(needDeleteInprocessCachePK)) {
				QFilter pkFilter = new QFilter("businessKey", "=", needDeleteInprocessCachePK);
				// Loads every job with the same business key, ordered by createdate then
				// jobhandlertype descending, and inspects only the first row. For example, if that
				// row is an address-process-event in COMPLETED state with entity number set, the
				// executing cache for that business key and entity is removed. Any other first row
				// leaves the cache untouched.
				DynamicObject[] jobs = BusinessDataServiceHelper.load("wf_job",
							"jobhandlertype,entitynumber,createdate,state", new QFilter[] { pkFilter },
							" createdate,jobhandlertype desc");

				if (jobs != null && jobs.length > 0) {
					String jobhandlertype = jobs[0].getString("jobhandlertype");
					String state = jobs[0].getString("state");
					String entitynumber = jobs[0].getString("entitynumber");

					if ("address-process-event".equals(jobhandlertype)
								&& JobStateEnum.COMPLETED.getNumber().equals(state)
								&& WfUtils.isNotEmpty(entitynumber)) {
						WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(needDeleteInprocessCachePK,
									entitynumber);
					}
				}
			}
		}
	}

	public ObjectFactory getObjectFactory() {
		return objectFactory;
	}

	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}
}
