/*
 * Handles a compensation step for a business flow task. When the compensation flag is set, it
 * loads the task by id, completes it without letting the engine continue, and records a
 * "converted" comment under the current request user. It returns null in that case or when the
 * flag is false, and it returns an informational message when the task no longer exists.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 业务流程补偿处理：
 * 完成任务，不触发引擎流转，并记录意见。
 *  
 */
public class BatchComplateConvertTasks implements Command<String> {
	
	private Log logger = LogFactory.getLog(getClass());

	private Long taskId;

	private boolean compensation = false;

	public BatchComplateConvertTasks(Long taskId, boolean compensation) {
		this.taskId = taskId;
		this.compensation = compensation;
	}

	@Override
	public String execute(CommandContext commandContext) {

		if (this.compensation) { // 补偿流程
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
			
			TaskEntity task = commandContext.getTaskEntityManager().findById(this.taskId);
			// A missing task counts as already handled, so only an info log is written and the
			// message is returned.
			if(task == null) {
				String error = String.format("task[%s] is not exist,it is handled.", this.taskId);
				logger.info(error);
				return error;
			}
			
			// The request user id must parse as a long.
			long currentUserId = Long.parseLong(RequestContext.get().getUserId());
			
			taskHelper.completeTaskWithOutContinue(task, currentUserId, new HashMap<>(), true);
			taskHelper.addComment(task.getId(), task.getProcessInstanceId(), currentUserId, "converted", null);
			
			logger.info(String.format("finish bizflow task[%s]", task.getId()));
		}
		
		return null;
	}
}
