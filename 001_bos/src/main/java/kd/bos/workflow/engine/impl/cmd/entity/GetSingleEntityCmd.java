package kd.bos.workflow.engine.impl.cmd.entity;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Reads one entity by id through the entity manager of its entity name; null when there is none.
 */
public class GetSingleEntityCmd<T extends Entity> implements Command<T> {

    protected Long id;
    protected String entityName;

    public GetSingleEntityCmd(Long id, String entityName) {
        this.id = id;
        this.entityName = entityName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T execute(CommandContext commandContext) {
        return (T) commandContext.getProcessEngineConfiguration().getEntityManager(entityName).findById(id);
    }
}
