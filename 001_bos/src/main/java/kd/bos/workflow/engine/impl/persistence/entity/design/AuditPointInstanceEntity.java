/*
 * Contract for one audit point of a task. Its setters fill in where the point belongs (process
 * instance, execution, activity instance, task, node, assignee and bill) and how it is configured.
 * Its getters expose the check settings and the check result.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One audit point of a task (wf_auditpointinstance): what the approver must check on the node, the
 * rule that checks it automatically and the result of the check.
 */
public interface AuditPointInstanceEntity extends Entity {

    /**
     * The sequence decides order: findAuditPointInstancesByTaskId sorts by this value.
     */
    void setAuditPointSeq(Integer auditPointSeq);

    void setProcessInstanceId(Long processInstanceId);

    void setExecutionId(Long executionId);

    void setActivityInstanceId(Long activityInstanceId);

    void setTaskId(Long taskId);

    void setActId(String actId);

    void setAssigneeId(Long assigneeId);

    void setAssigneeName(ILocaleString assigneeName);

    void setEntityNumber(String entityNumber);

    void setBusinessKey(String businessKey);

    String getType();

    void setType(String type);

    void setCondition(String condition);

    /**
     * The getter returns a primitive while setDisplay takes a Boolean; the same pairing holds for
     * immediately, needMark and needReason.
     */
    boolean isDisplay();

    void setDisplay(Boolean display);

    ILocaleString getDisplayname();

    void setDisplayname(ILocaleString displayname);

    /**
     * Localized expression kept in its own column, apart from the localized description below;
     * failedReasonExpression and failedReason are split the same way.
     */
    ILocaleString getDescriptionExpression();

    void setDescriptionExpression(ILocaleString descriptionExpression);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    String getBusinessRule();

    void setBusinessRule(String businessRule);

    ILocaleString getFailedReasonExpression();

    void setFailedReasonExpression(ILocaleString failedReasonExpression);

    /**
     * Plain string; this interface puts no limit on its values.
     */
    String getCheckResult();

    void setCheckResult(String checkResult);

    ILocaleString getFailedReason();

    void setFailedReason(ILocaleString failedReason);

    boolean isImmediately();

    void setImmediately(Boolean immediately);

    boolean isNeedMark();

    void setNeedMark(Boolean needMark);

    boolean isNeedReason();

    void setNeedReason(Boolean needReason);
}
