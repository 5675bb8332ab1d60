package kd.bos.workflow.engine.delegate.event;

public interface ActivitiEventListener {

    void onEvent(ActivitiEvent event);

    /**
     * Whether an exception thrown by onEvent fails the operation that dispatched the event.
     */
    boolean isFailOnException();
}
