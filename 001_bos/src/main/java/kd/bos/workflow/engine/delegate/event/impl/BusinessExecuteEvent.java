/*
 * Mutable event for a business operation. Its fields start null and createBusinessExecuteEvent
 * fills them after the superclass has checked the type.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * An event about a business operation the process called on its bill: the operation, its
 * parameters and what it returned, and the task and bill it ran for.
 */
public class BusinessExecuteEvent extends ActivitiEventImpl {

    /**
     * Links the event to a task, in addition to the inherited execution and process ids.
     */
    private Long taskId;
    private String businessKey;
    private String operation;
    /**
     * Typed as Object, so the parameters may have any shape, while the result is kept as a String.
     */
    private Object params;
    private String result;

    public BusinessExecuteEvent(ActivitiEventType type) {
        super(type);
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
