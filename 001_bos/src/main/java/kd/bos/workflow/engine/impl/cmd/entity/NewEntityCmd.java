/*
 * Creates a new entity object for the entity name through the manager that the process engine
 * configuration keeps for it, and hands it back to the caller.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Makes a new, not yet stored entity of the entity name.
 */
public class NewEntityCmd<T extends Entity> implements Command<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityName;

    public NewEntityCmd(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public T execute(CommandContext commandContext) {
        // The manager comes from the entity name given at construction, so the type T is the
        // caller's assumption and is not checked here.
        return commandContext.getProcessEngineConfiguration().<T>getEntityManager(entityName).create();
    }
}
