/*
 * Covers which activity the pass belongs to, along with its process instance, definition and
 * execution, the task and its parent task, a called sub-process instance, the assignee, the source
 * and target element ids, the business bill it concerns, and its timing. Ids are boxed Long
 * values, while step and the two durations are primitives, so their getters always return a
 * number. Activity name and assignee are locale strings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history row of one pass of a process instance through an activity.
 */
public interface HistoricActivityInstanceEntity extends Entity {

    String getActivityId();

    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    String getActivityType();

    void setActivityType(String activityType);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    String getExecutionType();

    void setExecutionType(String executionType);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getParentTaskId();

    void setParentTaskId(Long parentTaskId);

    Long getCalledProcessInstanceId();

    void setCalledProcessInstanceId(Long calledProcessInstanceId);

    Long getAssigneeId();

    void setAssigneeId(Long assigneeId);

    ILocaleString getAssignee();

    void setAssignee(ILocaleString assignee);

    Long getSourceElementId();

    void setSourceElementId(Long sourceElementId);

    Long getTargetElementId();

    void setTargetElementId(Long targetElementId);

    /**
     * joinflag is a plain string that the manager's findByProInstIdAndJoinFlag matches for
     * equality.
     */
    String getJoinFlag();

    void setJoinFlag(String joinFlag);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getBillNo();

    void setBillNo(String billNo);

    String getCycle();

    void setCycle(String cycle);

    int getStep();

    void setStep(int step);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getEndTime();

    void setEndTime(Date endTime);

    /**
     * Two durations are kept side by side, durationinmillis and realdurationinmillis; this
     * interface only stores them and does not say how either is computed.
     */
    long getDurationInMillis();

    void setDurationInMillis(long durationInMillis);

    long getRealDurationInMillis();

    void setRealDurationInMillis(long realDurationInMillis);
}
