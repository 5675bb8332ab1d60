/*
 * Carries the facts of one suspend or re-activate event as a serializable bean, with bill-side
 * identifiers as Strings and process-side ids as boxed Longs. Any of them can be null when the
 * producer leaves it out, since nothing is set by default.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * What an extension told of a suspended or re-activated process gets: the process, its bill, the
 * node, who did it and the error that suspended it.
 */
public class SuspendInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String businessKey;
    private String entityNumber;
    /**
     * A String, unlike the numeric instance and definition ids beside it.
     */
    private String elementId;
    /**
     * Boxed Long, so an unset id reads as null; unboxing it without a check throws
     * NullPointerException.
     */
    private Long processInstanceId;
    private Long processDefinitionId;
    /**
     * Also boxed, so it is null until a producer sets it.
     */
    private Long userId;
    private String errMsg;

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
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

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
