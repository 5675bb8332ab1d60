package kd.bos.workflow.engine.impl.cmd.entity;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Makes a new, not yet saved entity of the given entity name.
 */
public class NewEntityCmd<T extends Entity> implements Command<T> {

    protected String entityName;

    public NewEntityCmd(String entityName) {
        this.entityName = entityName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T execute(CommandContext commandContext) {
        return (T) commandContext.getProcessEngineConfiguration().getEntityManager(entityName).create();
    }
}
