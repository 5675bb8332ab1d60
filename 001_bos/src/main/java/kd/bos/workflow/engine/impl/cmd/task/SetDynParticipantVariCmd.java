/*
 * Stores or clears the dynamic participants of a task's execution under the "dynParticipant"
 * variable. The task is looked up first, and the list is then written on its execution as one JSON
 * string.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * Sets the dynamic participants ({nodeId, userIds} maps) of the task's execution; the participant
 * calculator reads them as the "dynParticipant" variable when the next nodes are reached.
 */
public class SetDynParticipantVariCmd implements Command<Void> {

    private Long taskId;
    private List<Map<String, String>> list;

    public SetDynParticipantVariCmd(Long taskId, List<Map<String, String>> list) {
        this.taskId = taskId;
        this.list = list;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // A missing task throws a KDBizException and nothing is set.
        if (task == null) {
            throw new KDBizException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
        }
        // A null or empty list removes the variable, so a later call can clear an earlier setting.
        if (list == null || list.isEmpty()) {
            task.getExecution().removeVariable("dynParticipant");
        } else {
            task.getExecution().setVariable("dynParticipant", SerializationUtils.toJsonString(list));
        }
        return null;
    }
}
