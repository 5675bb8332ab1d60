/*
 * Updates the message quantity summary after a task is assigned, but defers that update until the
 * current command context closes. onEvent accepts only entity events that carry a TaskEntity. The
 * update is registered as a close listener, so it runs after the command's own work rather than in
 * the middle of it.
 */
package kd.bos.workflow.engine.task.center;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;

/**
 * 待办任务指派监听器
 *
 */
public class TaskAssignListener implements ActivitiEventListener {

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();
			
			if (entity instanceof TaskEntity) {
				updateTaskQuantitySummary((TaskEntity) entity);
			}
		}
	}
	
	private void updateTaskQuantitySummary(TaskEntity taskEntity) {
		// Needs an active command context. The listener name is built from the task id, so task 42
		// gives "TaskAssignListener-taskid42".
		Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("TaskAssignListener-taskid"+taskEntity.getId()) {
			@Override
			public void closed(CommandContext commandContext) {
				// The parent's close handling runs before the summary update. The update reads the
				// task entity captured when the listener was registered.
				super.closed(commandContext);
				MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenAssign(taskEntity);
			}
		});
		
	}

	@Override
	public boolean isFailOnException() {
		return false;
	}

}
