/*
 * Stores an entity by choosing between insert and update. The entity name is read from the
 * entity's own dynamic object type, the manager for that name is looked up, and an existence query
 * on the id picks the branch. The same object that came in is returned.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stores the entity through the manager of its entity name: inserted when it has no stored row
 * yet, else updated.
 */
public class SaveEntityCmd<T> implements Command<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final T entity;

    public SaveEntityCmd(T entity) {
        this.entity = entity;
    }

    @Override
    public T execute(CommandContext commandContext) {
        // T must be an Entity at run time, although the type parameter does not say so; any other
        // object fails here with a ClassCastException.
        Entity stored = (Entity) entity;
        String entityName = stored.getDynamicObject().getDynamicObjectType().getName();
        EntityManager<Entity> manager = commandContext.getProcessEngineConfiguration().getEntityManager(entityName);
        // A null id always inserts; otherwise one query checks for a stored row with that id, so
        // an entity with a preset id but no row is inserted, not updated.
        if (stored.getId() == null || !QueryServiceHelper.exists(manager.getEntityName(), stored.getId())) {
            manager.insert(stored);
        } else {
            manager.update(stored);
        }
        return entity;
    }
}
