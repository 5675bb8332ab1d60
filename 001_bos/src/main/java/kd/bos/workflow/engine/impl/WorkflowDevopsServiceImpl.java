/*
 * Gives the workflow operations tools three entry points into the default process engine: updating
 * the state and error of a queued message job, finishing the queue's test job, and correcting the
 * end node of instances that ended at a system error end. Each method that writes runs its work as
 * one command through the engine configuration's command executor. The lookups and updates inside
 * a method therefore share one command context. Nothing is kept between calls; every call reads
 * the engine configuration afresh.
 */
package kd.bos.workflow.engine.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WorkflowDevopsService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.DothingJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * The workflow operations service: the message queue test job is finished and recorded, and ended
 * instances recorded with a system error end get their real end node.
 */
public class WorkflowDevopsServiceImpl implements WorkflowDevopsService {

	private static final Log logger = LogFactory.getLog(WorkflowDevopsServiceImpl.class);

	/**
	 * Used as a prefix in a like filter, so any end activity id that begins with this text
	 * matches, not only the exact text.
	 */
	private static final String SYSTEM_ERROR_END = "System_Error_End";

	/**
	 * The default engine's configuration is cast to the implementation type because the command
	 * executor is reached through it; every method below depends on this lookup.
	 */
	private static ProcessEngineConfigurationImpl getConfiguration() {
		return (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	@Override
	public void registToScheduleCheck(Boolean isSuccess, String exception) {
		logger.info(String.format("schedule check registered: success[%s], exception[%s]", isSuccess, exception));
	}

	@Override
	public void updateMsgJobToMqData(Long jobId, String state, String error, String errinfo) {
		getConfiguration().getCommandExecutor().execute((CommandContext commandContext) -> {
			// An unknown job id is not an error here: the command does nothing and returns.
			JobEntity job = commandContext.getJobEntityManager().findById(jobId);
			if (job != null) {
				job.setState(state);
				// When errinfo is given it wins and error is dropped; error is stored only when
				// errinfo is null.
				job.setExceptionMessage(errinfo == null ? error : errinfo);
				commandContext.getJobEntityManager().update(job);
			}
			return null;
		});
	}

	/**
	 * The test job came through the queue: it runs as a do-nothing job marked as the support
	 * tool's, which records the result the test page waits for, and is then completed.
	 */
	@Override
	public void finishTestingMsgJobToMq(Long jobId) {
		getConfiguration().getCommandExecutor().execute((CommandContext commandContext) -> {
			JobEntity job = commandContext.getJobEntityManager().findById(jobId);
			// A missing job is only logged, so the caller cannot tell it apart from success.
			if (job == null) {
				logger.info(String.format("mq test job[%s] not found", jobId));
				return null;
			}
			// The do-nothing handler runs with a configuration whose key and value are both the
			// support tool constant; the lines that complete the job run only if this call returns
			// normally.
			commandContext.getProcessEngineConfiguration().getJobHandlers().get(DothingJobHandler.TYPE).execute(job,
					String.format("{\"%1$s\":\"%1$s\"}", DothingJobHandler.MQ_SUPPORT_TOOL), null, commandContext);
			job.setState(JobStateEnum.COMPLETED.getNumber());
			job.setSuccess(true);
			// The end time comes from the engine's clock rather than the system time, so it agrees
			// with other times the engine writes.
			job.setEndTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
			commandContext.getJobEntityManager().update(job);
			return null;
		});
	}

	/**
	 * Ended instances whose end node is recorded as a system error end get the end node they
	 * really reached: the last ended end event among their historic activities.
	 */
	@Override
	public void repairSysErrorProcessInstance() {
		getConfiguration().getCommandExecutor().execute((CommandContext commandContext) -> {
			List<HistoricProcessInstanceEntity> instances = commandContext.getHistoricProcessInstanceEntityManager()
					.findByQueryFilters(new QFilter[] { new QFilter("endactivityid", "like", SYSTEM_ERROR_END + "%"),
							new QFilter("endtime", "is not null", null) });
			// A null result is treated as an empty list, so no instance is touched.
			for (HistoricProcessInstanceEntity instance : instances == null
					? Collections.<HistoricProcessInstanceEntity>emptyList() : instances) {
				// Only the activity id and end time are loaded, newest end time first, so index 0
				// is the end event that finished last; for example, of end events ended at 10:00
				// and 10:05, the 10:05 one is used.
				List<HistoricActivityInstanceEntity> ends = commandContext.getHistoricActivityInstanceEntityManager()
						.findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", instance.getId()),
								new QFilter("activitytype", "like", "End%"), new QFilter("endtime", "is not null", null) },
								"activityid,endtime", "endtime desc");
				// An instance with no ended end event keeps its system error end and is found
				// again on the next run.
				if (ends != null && !ends.isEmpty()) {
					instance.setEndActivityId(ends.get(0).getActivityId());
					commandContext.getHistoricProcessInstanceEntityManager().update(instance);
					logger.info(String.format("process instance[%s] end node repaired to [%s]", instance.getId(),
							ends.get(0).getActivityId()));
				}
			}
			return null;
		});
	}
}
