/*
 * A plain mutable bean carrying one externally written approval record. It holds ids tying it to
 * task, process instance, bill and node; the approver's id and localized name; and the localized
 * result name, the decision type, the localized message and the time. Unlike the event payloads it
 * does not implement Serializable, so it cannot be passed where Java serialization is required.
 * Every field is null until set, and setters store what they are given without checks.
 */
package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * An approval record written by another system for a task (kept apart from the engine's own
 * comments and shown beside them in the approval record).
 */
public class ThirdCommentInfo {

    private Long id;
    private Long taskId;
    private Long processInstanceId;
    private String businessKey;
    private String entityNumber;
    /**
     * The node id within the process, matching the activity ids used in the engine's own comment
     * history.
     */
    private String activityId;
    private Long userId;
    /**
     * The approver's localized display name, kept beside userId.
     */
    private ILocaleString assignee;
    private ILocaleString resultName;
    /**
     * A plain string, not an enum.
     */
    private String decisionType;
    private ILocaleString message;
    /**
     * The Date is stored as given, not copied, so changing it afterwards changes this record.
     */
    private Date time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public ILocaleString getAssignee() {
        return assignee;
    }

    public void setAssignee(ILocaleString assignee) {
        this.assignee = assignee;
    }

    public ILocaleString getResultName() {
        return resultName;
    }

    public void setResultName(ILocaleString resultName) {
        this.resultName = resultName;
    }

    public String getDecisionType() {
        return decisionType;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    public ILocaleString getMessage() {
        return message;
    }

    public void setMessage(ILocaleString message) {
        this.message = message;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Assigns the caller's Date object directly.
     */
    public void setTime(Date time) {
        this.time = time;
    }
}
