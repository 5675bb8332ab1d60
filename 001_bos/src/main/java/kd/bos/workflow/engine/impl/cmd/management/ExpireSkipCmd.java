/*
 * Finds all tasks of the process instance and keeps those with no parent task and with an
 * execution. For each it runs the skip-and-continue command on the task's execution as user -1
 * with empty variables, logging each skip.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.HashMap;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Skips the expired current node of the process instance: each of its top-level tasks is skipped
 * by the system (user -1) and the flow goes on.
 */
public class ExpireSkipCmd implements Command<Void> {

    private static final Log logger = LogFactory.getLog(ExpireSkipCmd.class);

    private final Long processInstanceId;

    public ExpireSkipCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId);
        for (TaskEntity task : tasks) {
            // Child tasks and tasks with no execution are passed over; only top-level tasks bound
            // to an execution are skipped.
            if (task.getParentTaskId() != null || task.getExecution() == null) {
                continue;
            }
            logger.info(String.format("expire skip task[%s] of process instance[%s]", task.getId(), processInstanceId));
            // A fresh empty variable map is made for each task, so no variables are shared between
            // skips.
            new SkipTaskAndContinueCmd(task.getExecution(), -1L, new HashMap<>(), false).execute(commandContext);
        }
        return null;
    }
}
