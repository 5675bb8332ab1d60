package kd.bos.workflow.engine.impl.context;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The command contexts of the current thread, innermost on top.
 */
public class Context {

    private static final ThreadLocal<Deque<CommandContext>> COMMAND_CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

    public static CommandContext getCommandContext() {
        return COMMAND_CONTEXTS.get().peek();
    }

    public static void setCommandContext(CommandContext commandContext) {
        COMMAND_CONTEXTS.get().push(commandContext);
    }

    public static void removeCommandContext() {
        COMMAND_CONTEXTS.get().poll();
    }

    public static ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        CommandContext commandContext = getCommandContext();
        return commandContext == null ? null : commandContext.getProcessEngineConfiguration();
    }
}
