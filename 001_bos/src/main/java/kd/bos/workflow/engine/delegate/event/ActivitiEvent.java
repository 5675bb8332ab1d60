package kd.bos.workflow.engine.delegate.event;

public interface ActivitiEvent {

    ActivitiEventType getType();

    Long getExecutionId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();
}
