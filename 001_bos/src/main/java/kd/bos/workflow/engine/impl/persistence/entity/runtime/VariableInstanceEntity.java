/*
 * Adds setters for a stored variable's name, value, owners and text value, so the engine can build
 * or fill one in memory.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A variable of an execution or a task as stored in its row.
 */
public interface VariableInstanceEntity extends VariableInstance, Entity {

    @Override
    Long getId();

    void setName(String name);

    void setValue(Object value);

    void setExecutionId(Long executionId);

    void setProcessInstanceId(Long processInstanceId);

    void setTaskId(Long taskId);

    /**
     * Sets the text column directly, as distinct from setValue.
     */
    void setTextValue(String textValue);
}
