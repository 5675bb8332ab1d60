package kd.bos.workflow.engine.impl.cmd.entity;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Counts the rows of an entity that match the filters.
 */
public class CountEntityCmd implements Command<Long> {

    protected String entityName;
    protected QFilter[] filters;

    public CountEntityCmd(String entityName, QFilter[] filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return (long) QueryServiceHelper.query(entityName, "id", filters).size();
    }
}
