/*
 * Runs AddressProcessUtils.address for a bill and an operation key and returns only the id of the
 * start info that matches.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;

/**
 * Finds the process definition the operation on the bill would start; null when none matches.
 */
public class AddressProcessCmd implements Command<Long> {

    private final String operation;
    private final DynamicObject businessModel;

    public AddressProcessCmd(String operation, DynamicObject businessModel) {
        this.operation = operation;
        this.businessModel = businessModel;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Passes commandContext through so the lookup runs in the caller's command; the fourth
        // argument is always null.
        ProcessDefinitionStartInfo definition = AddressProcessUtils.address(commandContext, businessModel, operation,
                null);
        // No match gives null rather than an exception, so callers must check the result before
        // using the id.
        return definition == null ? null : definition.getId();
    }
}
