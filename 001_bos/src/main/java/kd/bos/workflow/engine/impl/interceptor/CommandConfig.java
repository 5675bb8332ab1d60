/*
 * An immutable holder of a single flag; the default allows a command to join the open context.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * How a command is run: by default a nested command joins the command context that is already
 * open; transactionRequiresNew() asks for a context and a transaction of its own.
 */
public class CommandConfig {
    private final boolean contextReusePossible;

    public CommandConfig() {
        this(true);
    }

    private CommandConfig(boolean contextReusePossible) {
        this.contextReusePossible = contextReusePossible;
    }

    public boolean isContextReusePossible() {
        return contextReusePossible;
    }

    /**
     * Returns a new config with reuse turned off and leaves this one unchanged, so a shared
     * default instance keeps allowing reuse.
     */
    public CommandConfig transactionRequiresNew() {
        return new CommandConfig(false);
    }
}
