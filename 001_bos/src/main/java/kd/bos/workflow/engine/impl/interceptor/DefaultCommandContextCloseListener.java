package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A named close listener that does nothing at any stage; callers override the stages they need.
 * The name tells the listener apart in logs.
 */
public class DefaultCommandContextCloseListener implements CommandContextCloseListener {
    protected static final Log log = LogFactory.getLog(DefaultCommandContextCloseListener.class);

    private final String name;

    public DefaultCommandContextCloseListener(String name) {
        this.name = name;
    }

    @Override
    public void closing(CommandContext commandContext) {
    }

    @Override
    public void closed(CommandContext commandContext) {
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
    }

    @Override
    public String toString() {
        return name;
    }
}
