/*
 * Binds a command context to Context for the running thread, either joining an open context or
 * opening, binding, closing and then unbinding a new one.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.db.tx.TX;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * Opens a command context for a command (or joins the open one when the config allows it), hands
 * it to Context while the command runs, and closes it with its close listeners. A context of its
 * own runs in a transaction (a new one when the config asks for it), which the context ends.
 */
public class CommandExecutorImpl implements CommandExecutor {
    private final CommandConfig defaultConfig;
    private final ProcessEngineConfigurationImpl processEngineConfiguration;

    public CommandExecutorImpl(CommandConfig defaultConfig, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.defaultConfig = defaultConfig;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public CommandConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public <T> T execute(Command<T> command) {
        return execute(defaultConfig, command);
    }

    @Override
    public <T> T execute(CommandConfig config, Command<T> command) {
        CommandContext context = Context.getCommandContext();
        // Joining needs an open context with no recorded exception; a joined context is not closed
        // here, since the execute that opened it closes it.
        if (config.isContextReusePossible() && context != null && context.getException() == null) {
            return executeWithAgenda(command, context);
        }
        context = new CommandContext(command, processEngineConfiguration);
        // A reusable config joins any surrounding transaction, while a non-reusable one always
        // starts a fresh transaction.
        context.setTransaction(config.isContextReusePossible() ? TX.required() : TX.requiresNew());
        Context.setCommandContext(context);
        Context.setProcessEngineConfiguration(processEngineConfiguration);
        try {
            return executeWithAgenda(command, context);
        } catch (Throwable e) {
            // The throwable is handed to the context instead of leaving this block, so the method
            // returns null unless close itself throws.
            context.exception(e);
            return null;
        } finally {
            try {
                context.close();
            } finally {
                Context.removeCommandContext();
                Context.removeProcessEngineConfiguration();
            }
        }
    }

    /**
     * Runs the command, then the agenda operations it planned, so that the process has moved on
     * when the command returns.
     */
    private <T> T executeWithAgenda(Command<T> command, CommandContext context) {
        T result = command.execute(context);
        context.executeAgendaOperations();
        return result;
    }
}
