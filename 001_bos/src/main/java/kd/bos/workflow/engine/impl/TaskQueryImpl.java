/*
 * Builds a task lookup from equality conditions, one added per addFilter call, and runs them
 * together in one command through the given executor. Calls chain because addFilter returns the
 * same object. Filters only grow, so each later singleResult sees every filter added so far and
 * returns the first matching task, or null when none match.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskQuery;

public class TaskQueryImpl implements TaskQuery {
    private final CommandExecutor commandExecutor;
    private final List<QFilter> filters = new ArrayList<>();

    public TaskQueryImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public TaskQuery addFilter(String property, Object value) {
        filters.add(new QFilter(property, "=", value));
        return this;
    }

    @Override
    public Task singleResult() {
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        List<TaskEntity> tasks = commandExecutor
                .execute(commandContext -> commandContext.getTaskEntityManager().findByQueryFilters(qFilters));
        return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
    }
}
