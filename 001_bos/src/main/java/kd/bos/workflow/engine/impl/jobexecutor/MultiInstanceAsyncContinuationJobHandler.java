/*
 * Continues a multi-instance activity from an asynchronous job. It restores the job context and
 * checks that the execution still exists. It then confirms the job's node is where the execution
 * now stands. Only then does it plan the synchronous multi-instance continuation on the agenda and
 * dispatch a handling event that carries the execution and job details.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 *
 * 任务上同步执行多实例的操作
 *
 */
public class MultiInstanceAsyncContinuationJobHandler extends AbstractJobHandler {

	public static final String TYPE = "multi-async-continuation";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		restoreContext(configuration);
		// If the execution no longer exists, the job ends here and does nothing.
		if (!executionExist(execution, job)) {
			return;
		}
		String currentActivityId = getCurrentActivityId(execution);
		// A job whose element id differs, ignoring case, from the execution's current activity is
		// a repeat for a node already left. It gets an exception message and is skipped. A job
		// with a blank element id skips this check.
		if (WfUtils.isNotEmpty(job.getElementId()) && !job.getElementId().equalsIgnoreCase(currentActivityId)) {
			String msg = String.format(ResManager.loadKDString("消息[%1$s]属于重复性的消息，节点已经从[%2$s]流转出去了。",
					"MultiInstanceAsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]), job.getId(),
					job.getElementId());
			job.setExceptionMessage(msg);
			return;
		}
		Context.getAgenda().planContinueMultiInstanceSynchronousOperation(execution);
		String comment = ResManager.loadKDString("多实例异步流程", "MultiInstanceAsyncContinuationJobHandler_1",
				"bos-wf-engine", new Object[0]);
		dispatchHandingEvent(commandContext, comment, execution.getCurrentActivityId(), execution.getId(), execution.getProcessInstanceId(), execution.getProcessDefinitionId(), execution.getBusinessKey(), job.getId(), job.getEntityNumber());
	}

}
