package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Completes a task with the variables on the task and lets its execution go on.
 */
public class CompleteTaskCmd implements Command<Void> {

    private final Long taskId;
    private final Long userId;
    private final Map<String, Object> variables;

    public CompleteTaskCmd(Long taskId, Long userId, Map<String, Object> variables) {
        this.taskId = taskId;
        this.userId = userId;
        this.variables = variables;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new WFEngineException(null, WFErrorCode.taskNotFound(), taskId);
        }
        commandContext.getTaskHelper().CompleteTask(task, userId, variables, true);
        return null;
    }
}
