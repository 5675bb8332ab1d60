/*
 * Base for commands that handle a failed job. A wf job whose execution row is gone is moved to the
 * dead-letter table, unless its stored state is already COMPLETED. Any other job is made to exist
 * locally, gets a close listener and is handed to the subclass's innerExecute. The resulting
 * entity receives the exception text. getExceptionMsg builds that text lazily, and updateJobStatus
 * lets subclasses mark the local copy ERRORED.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

/**
 * job执行异常处理命令
 * 
 */
public abstract class JobErrorHandleCmd implements Command<Object> {
	protected Log log = LogFactory.getLog(getClass().getName());
	protected Long jobId;
	protected ExecuteJob job;
	protected Throwable exception;
	protected ErrorHandlerStrategy errorStrategy;
	/**
	 * Stays null until getExceptionMsg runs, so execute attaches null unless innerExecute has
	 * already called it, directly or through updateJobStatus.
	 */
	private String exceptionMsg = null;

	public JobErrorHandleCmd(ExecuteJob job, Throwable exception, ErrorHandlerStrategy strategy) {
		this.job = job;
		this.exception = exception;
		this.jobId = job.getId();
		this.errorStrategy = strategy;
	}

	@Override
	public Object execute(CommandContext commandContext) {
		// The constructor reads job.getId(), so this fallback by jobId matters only when job was
		// cleared after construction.
		if (job == null) {
			job = commandContext.getJobEntityManager().findById(jobId);
			if (job == null) {
				return null;
			}
		}
		AbstractJobEntity newJobEntity = null;
		if (job instanceof JobEntity && WfUtils.isNotEmpty(job.getExecutionId())
				&& !QueryServiceHelper.exists("wf_execution", job.getExecutionId())) {
			// Only the state field of the wf_job row is loaded, so the state is the stored one
			// rather than the in-memory copy's.
			JobEntity dbJob = new JobEntityImpl(BusinessDataServiceHelper.loadSingle(job.getId(), "wf_job",
					"state"));
			if (JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(dbJob.getState())) {
				String expMsg = String.format(ResManager.loadKDString("%s,Job对应的执行实例已经被删除，并且当前Job已经执行完成！","JobRetryCmd_1", "bos-wf-engine", new Object[0]),
						job.getExceptionMessage());
				job.setExceptionMessage(expMsg);
				log.info(expMsg);
				return null;
			}
			String msg = String.format(ResManager.loadKDString("执行实例[%1$s]已被删除,消息[%2$s],将其移动到异常表中","JobRetryCmd_2", "bos-wf-engine", new Object[0]),
					job.getExecutionId(), job.getId());
			log.info(msg);
			job.setExceptionMessage(msg);
			// The job is copied to the dead-letter table first and the original deleted after, so
			// the record is not lost between the two steps.
			newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
			commandContext.getExecuteJobManager().delete(job);
			return newJobEntity;
		} else {
			ILocalJobHandleStrategy strategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
			// Cached lookup is allowed here. On a first failure there is no local row yet, so the
			// job is saved to give later updates a row to find.
			ExecuteJob localJob = strategy.findJob(job.getId(), true);
			// 第一次执行异常,数据库中还不存在，先插入一条
			if (localJob == null) {
				commandContext.getExecuteJobManager().saveOrUpdate(job);
			}
			commandContext.addCloseListener(new JobFinishNotification(job));

			newJobEntity = innerExecute(commandContext, strategy);

			if (newJobEntity != null) {
				// Dead-letter entities store the text as their exception stack message, while
				// other entities use the plain exception message.
				if (newJobEntity instanceof DeadLetterJobEntity) {
					((DeadLetterJobEntity) newJobEntity).setExceptionStackMessage(exceptionMsg);
				} else {
					newJobEntity.setExceptionMessage(exceptionMsg);
				}
			}
			return newJobEntity;
		}
	}

	protected abstract AbstractJobEntity innerExecute(CommandContext commandContext, ILocalJobHandleStrategy strategy);

	public String getExceptionMsg() {
		// Built once and cached. A WFEngineException with a cause contributes the cause's stack
		// trace instead of its own.
		if (this.exceptionMsg == null && this.exception != null) {
			Throwable readlExcpetion = this.exception;
			if (this.exception instanceof WFEngineException && this.exception.getCause() != null) {
				readlExcpetion = this.exception.getCause();
			}
			exceptionMsg = WfUtils.getExceptionStacktrace(readlExcpetion);
			String workflowPrefix = ResManager.loadKDString("工作流", "JobRetryCmd_3", "bos-wf-engine", new Object[0]);
			// For event jobs, a leading localized workflow prefix is cut off the text. Jobs of
			// other types keep it.
			if ("event".equals(this.job.getJobType()) && this.exceptionMsg.startsWith(workflowPrefix)) {
				this.exceptionMsg = this.exceptionMsg.substring(workflowPrefix.length());
			}
		}
		return this.exceptionMsg;
	}

	/**
	 * Reads the local copy with cache allowed. The copy is marked ERRORED, unsuccessful, with end
	 * time, duration since creation and the exception text; a missing copy is only logged.
	 */
	public void updateJobStatus(CommandContext commandContext, ILocalJobHandleStrategy strategy) {
		ExecuteJob localJob = strategy.findJob(job.getId(), true);
		if (localJob != null) {
			// As in a successful run, async-event-dispatch jobs pass their root event instance id
			// and, when the local one is empty, their business key.
			if ("async-event-dispatch".equals(job.getJobHandlerType())) {
				((EvtJobEntity) localJob).setRootEventInstId(((EvtJobEntity) job).getRootEventInstId());
				log.info(String.format("设置失败evtjob%s的根实例Id%s", job.getId(), ((EvtJobEntity) job).getRootEventInstId()));
				if (WfUtils.isEmpty(((EvtJobEntity) localJob).getBizKey())) {
					((EvtJobEntity) localJob).setBizKey(((EvtJobEntity) job).getBizKey());
				}
			}
			localJob.setState(JobStateEnum.ERRORED.getNumber());
			localJob.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
			localJob.setDuration(localJob.getEndTime().getTime() - localJob.getCreateDate().getTime());
			localJob.setSuccess(false);
			localJob.setExceptionMessage(this.getExceptionMsg());
			commandContext.getExecuteJobManager().saveOrUpdate(localJob);
		} else {
			log.info(String.format("job[%s] is not exist", job.getId()));
		}
	}
}
