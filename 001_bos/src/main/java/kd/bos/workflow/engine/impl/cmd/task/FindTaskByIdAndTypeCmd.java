/*
 * Looks up a task for one task-center list, and the list type picks the table. "toHandle" reads
 * only running tasks, and every other type reads historic task instances. For "toApply" and
 * "applyed", an id that matches no historic task is retried through findEntityForMyInitiation.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The running task for the to-handle list, else the task from the history; the applicant's lists
 * (toApply, applyed) name the process instance, whose latest task is given.
 */
public class FindTaskByIdAndTypeCmd implements Command<TaskInfo>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long taskId;
    private String type;

    public FindTaskByIdAndTypeCmd(Long taskId, String type) {
        this.taskId = taskId;
        this.type = type;
    }

    @Override
    public TaskInfo execute(CommandContext commandContext) {
        // A toHandle id that matches no running task yields null, and the history is not
        // consulted.
        if ("toHandle".equals(type)) {
            return commandContext.getTaskEntityManager().findById(taskId);
        }
        HistoricTaskInstanceEntityManager manager = commandContext.getHistoricTaskInstanceEntityManager();
        TaskInfo task = manager.findById(taskId);
        // A null type, or any type other than the applicant's two lists, returns the historic
        // lookup as it stands, null included.
        if (task == null && ("toApply".equals(type) || "applyed".equals(type))) {
            // the applicant's lists carry the process instance: its latest task stands for it
            task = manager.findEntityForMyInitiation(taskId);
        }
        return task;
    }
}
