package kd.bos.workflow.engine.impl.cmd.entity;

import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Deletes the row of the given id from an entity's table.
 */
public class DeleteEntityCmd implements Command<Void> {

    protected Long id;
    protected String entityName;

    public DeleteEntityCmd(Long id, String entityName) {
        this.id = id;
        this.entityName = entityName;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        DeleteServiceHelper.delete(entityName, new Object[] {id});
        return null;
    }
}
