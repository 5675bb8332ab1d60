/*
 * Collects equality filters as QFilter objects. On singleResult, it runs them as one command
 * through the executor and returns the first match.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.history.HistoricTaskInstanceQuery;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;

public class HistoricTaskInstanceQueryImpl implements HistoricTaskInstanceQuery {
    private final CommandExecutor commandExecutor;
    private final List<QFilter> filters = new ArrayList<>();

    public HistoricTaskInstanceQueryImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public HistoricTaskInstanceQuery addFilter(String property, Object value) {
        // Each filter is an equals test. A property added twice keeps both filters, so both values
        // must match.
        filters.add(new QFilter(property, "=", value));
        return this;
    }

    @Override
    public HistoricTaskInstance singleResult() {
        // Takes a snapshot of the filters before the lambda runs, so the command works on a fixed
        // array.
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        List<HistoricTaskInstanceEntity> tasks = commandExecutor.execute(
                commandContext -> commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(qFilters));
        // An empty or null result gives null. With several matches, the first in the manager's
        // order is returned and the rest are ignored.
        return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
    }
}
