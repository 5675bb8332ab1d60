/*
 * Contract for registering listeners and dispatching events. isEnabled reports whether dispatching
 * is switched on.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * Hands events to the listeners registered for all types or for the event's type.
 */
public interface ActivitiEventDispatcher {
    void addEventListener(ActivitiEventListener listenerToAdd);

    /**
     * Registers the listener for the listed types only.
     */
    void addEventListener(ActivitiEventListener listenerToAdd, ActivitiEventType... types);

    void dispatchEvent(ActivitiEvent event);

    boolean isEnabled();
}
