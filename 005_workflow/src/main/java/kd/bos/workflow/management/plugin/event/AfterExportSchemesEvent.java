/*
 * Event args that pass source, key, name and args to CustomEventArgs and keep a list of process
 * definition ids for listeners to read.
 */
package kd.bos.workflow.management.plugin.event;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;

/**
 * Custom event the management center fires to its form's plugins after an operation, naming
 * the process schemes just exported; the key is the scene it ran in.
 */
public class AfterExportSchemesEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Held by reference as passed, so later changes the caller makes to the list show through, and
     * a null list stays null.
     */
    private final List<Long> processDefinitionIds;

    public AfterExportSchemesEvent(Object source, String key, String eventName, String eventArgs, List<Long> processDefinitionIds) {
        super(source, key, eventName, eventArgs);
        this.processDefinitionIds = processDefinitionIds;
    }

    public List<Long> getProcessDefinitionIds() {
        return processDefinitionIds;
    }
}
