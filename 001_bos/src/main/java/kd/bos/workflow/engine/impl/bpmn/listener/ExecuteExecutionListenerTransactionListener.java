/*
 * Registered as a close listener on a command context. closing and closeFailure do nothing. closed
 * runs after the command has ended, logs the listener's class, and runs its notify in a new
 * command that requires a new transaction.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

/**
 * Runs an execution listener once the command that planned it has committed, in a command of its
 * own. Nothing runs when the command failed.
 */
public class ExecuteExecutionListenerTransactionListener implements CommandContextCloseListener {

    private static final Log log = LogFactory.getLog(ExecuteExecutionListenerTransactionListener.class);

    protected final String name;
    protected final ExecutionListener listener;
    /**
     * The same execution object is handed to the listener later, after the command that held it
     * has closed.
     */
    protected final DelegateExecution execution;

    public ExecuteExecutionListenerTransactionListener(String name, ExecutionListener listener,
            DelegateExecution execution) {
        this.name = name;
        this.listener = listener;
        this.execution = execution;
    }

    @Override
    public void closing(CommandContext commandContext) {
    }

    @Override
    public void closed(CommandContext commandContext) {
        log.info(String.format("%s: execution listener[%s] after commit.", name, listener.getClass().getName()));
        // A new transaction keeps the listener's writes out of the command that has already
        // closed.
        commandContext.getProcessEngineConfiguration().getCommandExecutor()
                .execute(new CommandConfig().transactionRequiresNew(), innerContext -> {
                    listener.notify(execution);
                    return null;
                });
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
    }
}
