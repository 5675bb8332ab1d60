package kd.bos.workflow.engine.impl.cmd.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Saves an entity's row (inserted when new, else updated) and returns the entity.
 */
public class SaveEntityCmd<T> implements Command<T> {

    protected T entity;

    public SaveEntityCmd(T entity) {
        this.entity = entity;
    }

    @Override
    public T execute(CommandContext commandContext) {
        SaveServiceHelper.save(new DynamicObject[] {((Entity) entity).getDynamicObject()});
        return entity;
    }
}
