/*
 * Contract for running a command under a given or default config and returning its result.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * Runs commands, each inside a command context.
 */
public interface CommandExecutor {
    CommandConfig getDefaultConfig();

    <T> T execute(CommandConfig config, Command<T> command);

    <T> T execute(Command<T> command);
}
