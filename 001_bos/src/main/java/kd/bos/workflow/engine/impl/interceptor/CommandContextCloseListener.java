/*
 * Callback contract for the stages of closing a command context; only afterSessionsFlush has a
 * default, so implementers must supply the other three.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * Told when its command context closes: closing before, closed after a successful command,
 * closeFailure after a failed one.
 */
public interface CommandContextCloseListener {
    void closing(CommandContext commandContext);

    void closed(CommandContext commandContext);

    void closeFailure(CommandContext commandContext);

    /** Told after closing, once the command's writes are done; nothing by default. */
    default void afterSessionsFlush(CommandContext commandContext) {
    }
}
