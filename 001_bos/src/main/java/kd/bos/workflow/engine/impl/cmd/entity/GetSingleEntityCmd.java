/*
 * Loads one entity by id through the entity manager that the process engine configuration keeps
 * for the entity name, typed as whatever entity type the caller expects.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Reads one entity of the entity name by id (null when there is none).
 */
public class GetSingleEntityCmd<T extends Entity> implements Command<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String entityName;

    public GetSingleEntityCmd(Long id, String entityName) {
        this.id = id;
        this.entityName = entityName;
    }

    @Override
    public T execute(CommandContext commandContext) {
        // The explicit type argument binds the manager to T; with erasure nothing is checked here,
        // so a T that does not match the entity name fails only where the caller uses the result.
        return commandContext.getProcessEngineConfiguration().<T>getEntityManager(entityName).findById(id);
    }
}
