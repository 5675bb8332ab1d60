/*
 * Deletes one stored entity by id through the entity manager that the process engine configuration
 * keeps for the entity name, as a command with no result.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Deletes the entity of the entity name with the id.
 */
public class DeleteEntityCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String entityName;

    public DeleteEntityCmd(Long id, String entityName) {
        this.id = id;
        this.entityName = entityName;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The manager is looked up by entity name on every run, not held in the command, which
        // keeps only the id and the name.
        commandContext.getProcessEngineConfiguration().getEntityManager(entityName).delete(id);
        return null;
    }
}
