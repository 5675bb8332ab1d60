/*
 * Updates message quantity summaries on task delegation by passing the whole DelegateTaskEvent to
 * the summary utility. Events of any other type are ignored.
 */
package kd.bos.workflow.engine.task.center;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.DelegateTaskEvent;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;

/**
 * 任务委托监听器
 *
 */
public class TaskDelegateListener implements ActivitiEventListener {

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof DelegateTaskEvent) {
			DelegateTaskEvent delegateTaskEvent = (DelegateTaskEvent) event;
			updateDelegateTaskQuantitySummary(delegateTaskEvent);
		}
	}

	/**
	 * 任务委托时，更新消息数量汇总
	 */
	private void updateDelegateTaskQuantitySummary(DelegateTaskEvent delegateTaskEvent) {
		// Delegation resume calls this same routine with the same event type, so only the event's
		// own data tells the two cases apart here.
		MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenDelegate(delegateTaskEvent);
	}

	@Override
	public boolean isFailOnException() {
		return false;
	}

}
