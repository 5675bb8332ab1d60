/*
 * Event args that pass source, key, name and args to CustomEventArgs and keep a list of process
 * ids for listeners to read.
 */
package kd.bos.workflow.management.plugin.event;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;

/**
 * Custom event the management center fires to its form's plugins after an operation, naming
 * the processes just disabled; the key is the scene it ran in.
 */
public class AfterSuspendProcessEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Held by reference as passed, so later changes the caller makes to the list show through, and
     * a null list stays null.
     */
    private final List<Long> processIds;

    public AfterSuspendProcessEvent(Object source, String key, String eventName, String eventArgs, List<Long> processIds) {
        super(source, key, eventName, eventArgs);
        this.processIds = processIds;
    }

    public List<Long> getProcessIds() {
        return processIds;
    }
}
