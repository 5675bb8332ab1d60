/*
 * A single-method command type; T is whatever execute returns.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * A unit of engine work; the command executor runs it inside a {@link CommandContext}.
 */
public interface Command<T> {
    T execute(CommandContext commandContext);
}
