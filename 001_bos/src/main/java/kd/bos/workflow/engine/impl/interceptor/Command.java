package kd.bos.workflow.engine.impl.interceptor;

/**
 * A unit of engine work run in a command context.
 */
public interface Command<T> {

    T execute(CommandContext commandContext);
}
