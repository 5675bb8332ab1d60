/*
 * Closes every task found for the given ids through BizFlowUtil.closeUserTask, passing each task's
 * own execution; ids with no task are simply not closed, and the command always returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 关闭多个待办任务
 */
public class CloseTasksCmd implements Command<Void>,Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private List<Long> taskIds;
	
	public CloseTasksCmd(List<Long> taskIds) {
			this.taskIds = taskIds;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		List<TaskEntity> tasks =	commandContext.getTaskEntityManager().findByTaskIds(taskIds);
		// A null or empty lookup result closes nothing.
		if(CollectionUtils.isNotEmpty(tasks)) {
			for(TaskEntity task : tasks) {
				BizFlowUtil.closeUserTask(commandContext, task.getExecution(), task);
			}
		}
		return null;
	}

}
