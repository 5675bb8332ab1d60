/*
 * Base event. The type is fixed and non-null. The three ids are mutable and filled by setters, by
 * a builder, or from a task through setIdsOfTask. Subclasses add their own fields.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class ActivitiEventImpl implements ActivitiEvent {
    private final ActivitiEventType type;
    /**
     * Protected so that subclasses may assign the ids directly.
     */
    protected Long executionId;
    protected Long processInstanceId;
    protected Long processDefinitionId;

    public ActivitiEventImpl(ActivitiEventType type) {
        // Rejects a null type, so every event has a type that dispatch can route by.
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
    }

    @Override
    public ActivitiEventType getType() {
        return type;
    }

    @Override
    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    @Override
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    /** The event is about this task: it takes the task's execution, process instance and definition. */
    protected void setIdsOfTask(TaskEntity taskEntity) {
        // A null task leaves all three ids as they were, without error.
        if (taskEntity != null) {
            setExecutionId(taskEntity.getExecutionId());
            setProcessInstanceId(taskEntity.getProcessInstanceId());
            setProcessDefinitionId(taskEntity.getProcessDefinitionId());
        }
    }

    @Override
    public String toString() {
        // Prints the class with its "class " prefix, for example "class
        // kd.bos.workflow.engine.delegate.event.impl.ActivitiSignalEventImpl - " followed by the
        // type.
        return getClass() + " - " + type;
    }
}
