/*
 * A mutable bean naming the task an operation works on, with its instance, definition, node and
 * bill key. Every field is null until set, and nothing checks that the ids belong together. It is
 * not Serializable.
 */
package kd.bos.workflow.engine.task.center.operation.ctx;

/**
 * The task an operation of the task center (a rule or an expiry operation) acts on.
 */
public class OperationContext {

    private Long taskId;
    private Long processInstanceId;
    private Long processDefinitionId;
    /**
     * The node id of the task within the process definition.
     */
    private String elementId;
    /**
     * The bill's key as text.
     */
    private String businessKey;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
