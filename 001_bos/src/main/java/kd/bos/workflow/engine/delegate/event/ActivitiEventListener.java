/*
 * Callback called for each dispatched event the listener is registered for.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * Receives the events the dispatcher is given. When isFailOnException is false, the dispatcher
 * logs this listener's exception and goes on.
 */
public interface ActivitiEventListener {
    void onEvent(ActivitiEvent event);

    boolean isFailOnException();
}
