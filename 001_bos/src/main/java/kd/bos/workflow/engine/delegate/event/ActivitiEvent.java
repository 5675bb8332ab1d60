/*
 * Base event contract: a type, plus the execution, process instance and definition ids the event
 * relates to.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * Something that happened in the engine, handed to the event listeners.
 */
public interface ActivitiEvent {
    ActivitiEventType getType();

    Long getExecutionId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

}
