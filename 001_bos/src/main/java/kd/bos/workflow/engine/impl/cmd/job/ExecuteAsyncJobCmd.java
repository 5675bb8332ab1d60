/*
 * Runs one asynchronous job inside a command. It fires a prepare event, then checks the job's
 * state against the local job store. The job is then either skipped, or marked executing in the
 * remote store, run by the job manager and recorded as completed locally. canExecute may insert
 * the job into the local store the first time it arrives, and it reads states through getRetState.
 * MsgStatus carries the resulting state number and reason. A finished job registers a close
 * listener, syncs a still-pending local copy and may drop the business-key executing cache. Events
 * are sent only while the engine's event dispatcher is enabled.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

import kd.bos.bec.engine.consumer.DistributeEvtJobHandleStrategy;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WfJobException;

/**
 * 执行异步Job命令.
 */
public class ExecuteAsyncJobCmd implements Command<Object>, Serializable {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(ExecuteAsyncJobCmd.class);

	/**
	 * Both constructors set jobId, but execute works only on job. With the id-only constructor job
	 * stays null, so execute just logs an error and returns null.
	 */
	protected Long jobId;
	protected ExecuteJob job;

	public ExecuteAsyncJobCmd(Long jobId) {
		this.jobId = jobId;
	}

	public ExecuteAsyncJobCmd(ExecuteJob job) {
		this.job = job;
		this.jobId = job.getId();
	}

	@Override
	public Object execute(CommandContext commandContext) {
		if (job != null) {
			// 执行任务前触发
			if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
				Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
						ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_PREPAREHANDLE,
								job.getJobHandlerType(), job.getJobHandlerConfiguration(), job));
			}

			// Besides deciding, canExecute may insert the job into the local store as a side
			// effect. Any exception it hits surfaces as a WfJobException.
			MsgStatus info = canExecute(job, commandContext);

			if (!info.canExecute()) {
				// 当前状态不能执行
				log.info(String.format("job[%s] is not sutiable for executing because of [%s]", job.getId(),
						info.getMsg()));
				// Finished means COMPLETED or ERRORED. An UNKNOWN result matches neither this
				// branch nor the executing branch, so it is only logged and reported through the
				// event below.
				if (info.isFinished()) {
					commandContext.addCloseListener(new JobFinishNotification(job));
					ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory
							.getLocalJobHandleStrategy(job.getJobType());
					// The false argument reads the local job without the cache, so the state
					// compared below is the stored one.
					ExecuteJob localJob = localJobHandleStrategy.findJob(job.getId(), false);
					String state = localJob == null ? "" : localJob.getState();
					// Example: the incoming job reports COMPLETED while the local row is still
					// CREATED, so the local row is rewritten to COMPLETED. A local row that
					// already has a final state is left unchanged.
					if (localJob != null && (JobStateEnum.CREATED.getNumber().equals(state)
							|| JobStateEnum.PREEXECUTING.getNumber().equals(state))) {
						// 本地job仍是创建或预留状态，同步为已处理的状态
						localJob.setState(info.getResult());
						commandContext.getExecuteJobManager().saveOrUpdate(localJob);
					}
					// 已经被处理
					log.info(String.format(ResManager.loadKDString("消息[%s]已经被处理,原因[%s]！",
							"ExecuteAsyncJobCmd_14", "bos-wf-engine", new Object[0]), job.getId(), info.getMsg()));
					removeBusinesskeyAndEntityCache(commandContext);
				} else if (info.isExecuting()) {
					String errmsg = String.format(ResManager.loadKDString("消息[%s]正在被执行，正常情况下不会走到这里.",
							"ExecuteAsyncJobCmd_15", "bos-wf-engine", new Object[0]), job.getId());
					log.info(errmsg);
					// 正在被执行，不在处理
				}
				// 触发结束事件
				if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
					// A skipped job is also reported as JOB_EXECUTION_SUCCESS, with the reason
					// text in the place of the handler configuration.
					Context.getProcessEngineConfiguration().getEventDispatcher()
							.dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
									ActivitiEventType.JOB_EXECUTION_SUCCESS, job.getJobHandlerType(),
									String.format(ResManager.loadKDString("job[%1$s]目前无法处理，原因[%2$s]",
											"ExecuteAsyncJobCmd_1", "bos-wf-engine", new Object[0]), job.getId(), info.getMsg()),
									job));
				}
			} else {
				log.info(String.format("job[%s] is sutiable for executing because of [%s]", job.getId(), info.getMsg()));
				executeJob(commandContext);
			}
		} else {
			log.error("ExecuteAsyncJobCmd Job is null!");
		}
		return null;
	}

	private void executeJob(CommandContext commandContext) {
		// The strategy may be null. In that case the remote existence check and the EXECUTING
		// update are skipped, and the job runs directly.
		JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), job.getJobType());

		ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory
				.getLocalJobHandleStrategy(job.getJobType());

		if (strategy != null) {
			// 先从远程库查询这个job是否还存在
			ExecuteJob remoteJob = strategy.findJob(job.getId(), false);
			// A job missing from the remote store is not run. Its local copy is deleted only for
			// the two event handler types; other types keep theirs.
			if (remoteJob == null) {
				// 远程库中已经不存在这个job
				if ("address-process-event".equals(job.getJobHandlerType())
						|| "async-event-dispatch".equals(job.getJobHandlerType())) {
					localJobHandleStrategy.deleteJob(job);
				}
				log.info(String.format("job[%s]已经被删除,可能已经移动到重试或者挂起表中.", job.getId()));
				if (commandContext.getEventDispatcher().isEnabled()) {
					commandContext.getEventDispatcher()
							.dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
									ActivitiEventType.JOB_EXECUTION_SUCCESS, job.getJobHandlerType(),
									String.format(
											ResManager.loadKDString("job[%s]已经被删除,可能已经移动到重试表或者挂起表中.",
													"ExecuteAsyncJobCmd_2", "bos-wf-engine", new Object[0]),
											job.getId()),
									job));// 触发事件
				}
				return;
			}
			// Marks the remote copy EXECUTING with the request trace id before running. A later
			// getRetState on that copy then reports it as executing rather than runnable.
			job.setState(JobStateEnum.EXECUTING.getNumber());
			job.setRootTraceNo(RequestContext.get().getTraceId());
			strategy.updateJobState(job, false);
		}
		log.debug("start Executing async job [" + job.getId() + "] really!");
		commandContext.getJobManager().execute(job);
		// 是否在同库模式下，判断job是否被删除
		String jobEntityNumber = job.getJobType().equals("event") ? "evt_job" : "wf_job";
		boolean sameDB = QueryServiceHelper.exists(jobEntityNumber, job.getId());
		// In cross-database mode the command additionally registers a JobFinishNotification, run
		// when the command context closes.
		if (!sameDB) {
			JobFinishNotification deleteOtherDBJob = new JobFinishNotification(job);
			commandContext.addCloseListener(deleteOtherDBJob);
		}
		// 非同库模式或非分控策略时，允许从缓存查询本地job
		boolean flag = !sameDB || !(strategy instanceof DistributeJobHandleStrategy
				|| strategy instanceof DistributeEvtJobHandleStrategy);
		ExecuteJob localJob = localJobHandleStrategy.findJob(job.getId(), flag);
		if (localJob != null) {
			// Only async-event-dispatch jobs are cast to EvtJobEntity. The root event instance id
			// is always copied, and the business key only fills an empty local one.
			if ("async-event-dispatch".equals(job.getJobHandlerType())) {
				((EvtJobEntity) localJob).setRootEventInstId(((EvtJobEntity) job).getRootEventInstId());
				log.info(String.format("设置evtjob%s的根实例Id%s", job.getId(), ((EvtJobEntity) job).getRootEventInstId()));
				if (WfUtils.isEmpty(((EvtJobEntity) localJob).getBizKey())) {
					((EvtJobEntity) localJob).setBizKey(((EvtJobEntity) job).getBizKey());
				}
			}
			// Both copies become COMPLETED. Duration is milliseconds from the local create date to
			// now, and the job's exception message is carried over even on success.
			localJob.setState(JobStateEnum.COMPLETED.getNumber());
			job.setState(JobStateEnum.COMPLETED.getNumber());
			localJob.setExceptionMessage(job.getExceptionMessage());
			localJob.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
			localJob.setDuration(localJob.getEndTime().getTime() - localJob.getCreateDate().getTime());
			localJob.setSuccess(true);
			commandContext.getExecuteJobManager().saveOrUpdate(localJob);
		}

		log.debug("Executing async job successful [" + job.getId() + "]");

		if (commandContext.getEventDispatcher().isEnabled()) {
			commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
					ActivitiEventType.JOB_EXECUTION_SUCCESS, job.getJobHandlerType(), job.getJobHandlerConfiguration(),
					job));// 触发事件
		}
	}

	/**
	 * The incoming job's own state is checked first. Example: a job arriving as COMPLETED returns
	 * at once, and the local store is never touched.
	 */
	private MsgStatus canExecute(ExecuteJob wfJob, CommandContext commandContext) {
		try {
			ExecuteJob job = wfJob;
			MsgStatus status = getRetState(job);
			if (!status.canExecute()) {
				return status;
			}

			ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory
					.getLocalJobHandleStrategy(wfJob.getJobType());
			// The configuration is set on the strategy before it is used to look up the local job.
			localJobHandleStrategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
			ExecuteJob localJob = localJobHandleStrategy.findJob(wfJob.getId(), false);
			// Without a local copy, a job whose route key is local should have been found. It gets
			// UNKNOWN, which is neither executable nor finished.
			if (localJob == null) {
				// 先需要判断当前数据库路由是否和本地工作流dbRouteKey相同
				if (localJobHandleStrategy.isLocalJob(JobHandleStrategyFactory.getDBRouteKey(job.getSource()))) {
					String msg = String.format(
							ResManager.loadKDString("未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s],可能已经被删除",
									"ExecuteAsyncJobCmd_8", "bos-wf-engine", new Object[0]),
							job.getSource(), job.getId());
					return new MsgStatus(JobStateEnum.UNKNOWN.getNumber(), msg);
				}
				// 第一次从队列里面读取消息，并且不是同库操作，需要将job插入到本地库中
				localJobHandleStrategy.insertJobToLocal(job);
				log.info(String.format("job[%s] is first inserted to local_wf db.", job.getId()));
				return new MsgStatus(job.getState(),
						ResManager.loadKDString("第一次执行", "ExecuteAsyncJobCmd_3", "bos-wf-engine", new Object[0]));
			}
			return getRetState(localJob);
		} catch (Exception e) {
			throw new WfJobException(e, WFErrorCode.jobHandledError(), wfJob.getId(), e);
		}
	}

	private MsgStatus getRetState(ExecuteJob wfJob) {
		ExecuteJob job = wfJob;
		// A null state becomes UNKNOWN and falls into the third branch below. The outer else is
		// reached only when JobStateEnum.of gives null for the stored number.
		JobStateEnum state = job.getState() == null ? JobStateEnum.UNKNOWN : JobStateEnum.of(job.getState());
		if (state != null) {
			String msg;
			log.info(String.format("the current state of job[%s] is [%s].", job.getId(), state.getNumber()));
			// Only CREATED and PREEXECUTING are runnable, matching MsgStatus.canExecute. EXECUTING
			// gets its own message, and every other state is reported as already executed.
			if (JobStateEnum.CREATED == state || JobStateEnum.PREEXECUTING == state) { // 创建
				msg = ResManager.loadKDString("状态OK,可以执行", "ExecuteAsyncJobCmd_4", "bos-wf-engine", new Object[0]);
				return new MsgStatus(state.getNumber(), msg);
			} else if (JobStateEnum.EXECUTING == state) { // 正在被执行
				msg = String.format(
						ResManager.loadKDString("正在被执行,状态是[%s]", "ExecuteAsyncJobCmd_5", "bos-wf-engine", new Object[0]),
						state.getName());
				return new MsgStatus(state.getNumber(), msg);
			} else { // 其他状态
				msg = String.format(
						ResManager.loadKDString("已经执行,状态是[%s]", "ExecuteAsyncJobCmd_6", "bos-wf-engine", new Object[0]),
						state.getName());
				return new MsgStatus(state.getNumber(), msg);
			}
		} else {
			// 未知情况，返回一个未知状态
			String msg = String.format(
					ResManager.loadKDString("未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s]或者state不正确",
							"ExecuteAsyncJobCmd_7", "bos-wf-engine", new Object[0]),
					job.getSource(), job.getId());
			log.info(String.format(
					"the current state of job[%s] is null, the job may be deleted and cannot query from db or illegal job.",
					job.getId()));
			return new MsgStatus(JobStateEnum.UNKNOWN.getNumber(), msg);
		}
	}

    /*
    运行中任务的job已处理时，若该业务key下没有未结束的审批流程实例，
     则移除executing的缓存记录
     */
	private void removeBusinesskeyAndEntityCache(CommandContext commandContext) {
		if (RuntimeUtil.isRunningJob(job.getJobHandlerType()) && WfUtils.isNotEmpty(job.getProcessInstanceId())) {
			String businesskey = job.getBusinessKey();
			String entitynumber = job.getEntityNumber();
			// Together these filters match process instances of the same business key, of
			// audit-flow type and with no end time, meaning instances not yet ended.
			QFilter q1 = new QFilter("businessKey", "=", businesskey);
			QFilter q2 = new QFilter("processtype", "=", ModelType.AuditFlow.name());
			QFilter q3 = new QFilter("endTime", "is null", null);
			QFilter[] filters = { q1, q2, q3 };
			boolean exist = commandContext.getHistoricProcessInstanceEntityManager().exist(filters);
			if (!exist) {
				WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businesskey, entitynumber);
				log.info(String.format("remove the cache for special scene:businesskey-[%s],entitynumber-[%s]",
						businesskey, entitynumber));
			}
		}
	}

	/**
	 * result holds a JobStateEnum number. The three predicates compare it against those numbers,
	 * so a result outside CREATED, PREEXECUTING, EXECUTING, COMPLETED and ERRORED makes all three
	 * false.
	 */
	private static class MsgStatus {
		public static final String UNKOWN = "UNKNOW";
		private String result;
		private String msg;

		public MsgStatus(String ret, String msg) {
			this.result = ret;
			this.msg = msg;
		}

		public boolean isExecuting() {
			return JobStateEnum.EXECUTING.getNumber().equals(result);
		}

		public boolean isFinished() {
			return JobStateEnum.COMPLETED.getNumber().equals(result) || JobStateEnum.ERRORED.getNumber().equals(result);
		}

		public boolean canExecute() {
			return JobStateEnum.CREATED.getNumber().equals(result)
					|| JobStateEnum.PREEXECUTING.getNumber().equals(result);
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

	}
}
