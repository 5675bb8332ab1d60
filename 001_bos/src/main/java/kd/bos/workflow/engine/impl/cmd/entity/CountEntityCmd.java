/*
 * Counts the rows of an entity that match the given filters, as one command run in the workflow
 * command context; the number comes from a query, not from the entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Counts the rows of the entity name that the filters match.
 */
public class CountEntityCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final QFilter[] filters;

    public CountEntityCmd(String entityName, QFilter[] filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // The count is the size of the list of matching rows, each read with only its id field;
        // the cast widens the int size to the Long result.
        return (long) QueryServiceHelper.query(entityName, "id", filters).size();
    }
}
