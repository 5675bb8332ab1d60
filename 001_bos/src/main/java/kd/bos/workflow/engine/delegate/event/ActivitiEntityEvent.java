package kd.bos.workflow.engine.delegate.event;

public interface ActivitiEntityEvent extends ActivitiEvent {

    Object getEntity();
}
