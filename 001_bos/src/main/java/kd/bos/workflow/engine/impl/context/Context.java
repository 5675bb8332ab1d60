/*
 * Keeps two per-thread stacks, one of command contexts and one of engine configurations, each
 * created on first use. Every set must be paired with a remove on the same thread, in reverse
 * order. Otherwise a later get returns an entry left behind.
 */
package kd.bos.workflow.engine.impl.context;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.runtime.Agenda;

/**
 * The command context and engine configuration of the running thread. A command run in a new
 * context inside another one pushes its own; removing goes back to the outer one.
 */
public class Context {
    private static final ThreadLocal<Deque<CommandContext>> commandContextThreadLocal = new ThreadLocal<Deque<CommandContext>>();
    private static final ThreadLocal<Deque<ProcessEngineConfigurationImpl>> processEngineConfigurationStackThreadLocal = new ThreadLocal<Deque<ProcessEngineConfigurationImpl>>();

    public static CommandContext getCommandContext() {
        // Returns null when nothing has been pushed on this thread, since ArrayDeque.peek returns
        // null on an empty deque.
        return getStack(commandContextThreadLocal).peek();
    }

    public static void setCommandContext(CommandContext commandContext) {
        getStack(commandContextThreadLocal).push(commandContext);
    }

    public static void removeCommandContext() {
        // Popping an empty stack throws NoSuchElementException, so remove only after a matching
        // set.
        getStack(commandContextThreadLocal).pop();
    }

    public static Agenda getAgenda() {
        // Throws NullPointerException when no command context is active on this thread.
        return getCommandContext().getAgenda();
    }

    public static ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return getStack(processEngineConfigurationStackThreadLocal).peek();
    }

    public static void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        getStack(processEngineConfigurationStackThreadLocal).push(processEngineConfiguration);
    }

    public static void removeProcessEngineConfiguration() {
        getStack(processEngineConfigurationStackThreadLocal).pop();
    }

    /**
     * ThreadLocal gives each thread its own deque, so no locking is needed.
     */
    private static <T> Deque<T> getStack(ThreadLocal<Deque<T>> threadLocal) {
        Deque<T> stack = threadLocal.get();
        if (stack == null) {
            stack = new ArrayDeque<T>();
            threadLocal.set(stack);
        }
        return stack;
    }

}
