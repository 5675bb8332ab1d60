/*
 * Queues the abandon of an execution's process instance as an agenda step. The constructor keeps
 * the cause, the abandon kind and the extra parameters, and run passes them with the execution to
 * AbandonProcessCmd.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Abandons the process instance of the execution, with the cause and the kind of abandon given.
 */
public class AbandonProcessOperation extends AbstractOperation {

    protected ILocaleString cause;
    protected String dynType;
    protected Map<String, Object> param;

    public AbandonProcessOperation(CommandContext commandContext, ExecutionEntity execution, ILocaleString cause,
            String dynType, Map<String, Object> param) {
        super(commandContext, execution);
        this.cause = cause;
        this.dynType = dynType;
        this.param = param;
    }

    @Override
    public void run() {
        // The command runs directly in the operation's own command context instead of through an
        // executor, so it works inside the command already open.
        new AbandonProcessCmd(cause, dynType, param, execution).execute(commandContext);
    }
}
