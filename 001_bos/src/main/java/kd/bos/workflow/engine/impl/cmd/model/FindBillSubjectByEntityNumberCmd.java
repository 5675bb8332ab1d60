/*
 * Looks up the bill subject model stored for one entity number through the command context's
 * manager. The number is fixed when the command is built, and the command is Serializable.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * The bill subject model (the bill's process properties) of an entity, or null if it has none.
 */
public class FindBillSubjectByEntityNumberCmd implements Command<BillSubjectModelEntity>, Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    public FindBillSubjectByEntityNumberCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public BillSubjectModelEntity execute(CommandContext commandContext) {
        // The entity number is passed to the manager unchanged, and whatever the manager returns
        // is returned as is, including null when nothing matches.
        return commandContext.getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumber);
    }
}
