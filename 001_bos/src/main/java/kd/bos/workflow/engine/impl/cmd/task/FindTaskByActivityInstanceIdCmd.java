/*
 * Resolves the task behind a historic activity instance. The activity's history row gives the task
 * id, which is looked up first among running tasks and then among historic task instances, so a
 * task that has already finished is still found.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The task of an activity instance: the running task, else the task from the history.
 */
public class FindTaskByActivityInstanceIdCmd implements Command<TaskInfo>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long activityInstanceId;

    public FindTaskByActivityInstanceIdCmd(Long activityInstanceId) {
        this.activityInstanceId = activityInstanceId;
    }

    @Override
    public TaskInfo execute(CommandContext commandContext) {
        HistoricActivityInstanceEntity activityInstance = commandContext.getHistoricActivityInstanceEntityManager()
                .findById(activityInstanceId);
        // No activity row, or an activity row without a task id, returns null before any task
        // query is made.
        if (activityInstance == null || activityInstance.getTaskId() == null) {
            return null;
        }
        Long taskId = activityInstance.getTaskId();
        TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
        // A finished task is no longer found by the running task manager, so the historic entry
        // answers instead; the result is null when neither holds it.
        if (task == null) {
            task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        }
        return task;
    }
}
