/*
 * Updates message quantity summaries when a delegated task is resumed. The DelegateTaskEvent goes
 * to the same helper that delegation uses, and other event types are ignored.
 */
package kd.bos.workflow.engine.task.center;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.DelegateTaskEvent;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;

/**
 * 恢复任务委托监听器
 *
 */
public class TaskDelegateResumeListener implements ActivitiEventListener {

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof DelegateTaskEvent) {
			DelegateTaskEvent delegateTaskEvent = (DelegateTaskEvent) event;
			updateDelegateResumeTaskQuantitySummary(delegateTaskEvent);
		}
	}

	private void updateDelegateResumeTaskQuantitySummary(DelegateTaskEvent delegateTaskEvent) {
		// There is no resume-specific call, since the helper receives only the event and nothing
		// else marks this as a resume.
		MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenDelegate(delegateTaskEvent);
	}

	@Override
	public boolean isFailOnException() {
		// A summary error raised here is not meant to fail the resume operation.
		return false;
	}

}
