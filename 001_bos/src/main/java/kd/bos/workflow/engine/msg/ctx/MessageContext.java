/*
 * Plain get/set holder for where a message came from. Every field starts null, or false for the
 * retry flag, and nothing is checked or derived, so whatever the caller sets or leaves unset is
 * passed on as it is.
 */
package kd.bos.workflow.engine.msg.ctx;

import java.io.Serializable;
import java.util.Date;

/**
 * Where a message or to-do comes from: the task, process instance, node and business object.
 * It travels serialized in the message jobs.
 */
public class MessageContext implements Serializable {
    /**
     * The fixed version id keeps serialized contexts readable after compatible changes: a field
     * added later deserializes from older data at its default, null or false.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The ids are Long wrappers, so an id that was never set stays null rather than 0; callers
     * that unbox them must check for null first.
     */
    private Long taskId;
    private Long processInstanceId;
    private Long processDefinitionId;
    private Long executionId;
    private String businessKey;
    private String elementId;
    private String entityNumber;
    private String entityName;
    private Long startUserId;
    private Date createDate;
    private String timingEvent;
    /**
     * Primitive, so it is false unless set; the retry described at the getter is off by default.
     */
    private boolean immediatelyRetry;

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

    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getStartUserId() {
        return startUserId;
    }

    public void setStartUserId(Long startUserId) {
        this.startUserId = startUserId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getTimingEvent() {
        return timingEvent;
    }

    public void setTimingEvent(String timingEvent) {
        this.timingEvent = timingEvent;
    }

    /** Whether a channel that fails retries once at once instead of failing the job. */
    public boolean isImmediatelyRetry() {
        return immediatelyRetry;
    }

    public void setImmediatelyRetry(boolean immediatelyRetry) {
        this.immediatelyRetry = immediatelyRetry;
    }

    @Override
    public String toString() {
        // Prints only the task id, process instance id, business key, element id and entity
        // number. The definition and execution ids, entity name, start user, date, timing event
        // and retry flag are left out of the text.
        return "MessageContext [taskId=" + taskId + ", processInstanceId=" + processInstanceId + ", businessKey=" + businessKey
                + ", elementId=" + elementId + ", entityNumber=" + entityNumber + "]";
    }
}
