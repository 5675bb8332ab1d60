/*
 * Declares the accessors of one operation log entry: its type and step number within the process
 * instance, the owner and assignee, the task, instance, definition and activity it belongs to, the
 * bill, the result and decision, notes and opinions, and its dates. Localized texts use
 * ILocaleString.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A logged operation on a task or process instance: who did what, with which opinion.
 */
public interface OperationLogEntity extends Entity {

    String getType();

    void setType(String type);

    /**
     * A primitive int, so an entry always has a step; OperationLogEntityManager.calculateLogStep
     * gives the next one for a process instance.
     */
    int getStep();

    void setStep(int step);

    ILocaleString getOwner();

    void setOwner(ILocaleString owner);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    /**
     * Held as text, unlike the Long owner id.
     */
    String getAssigneeId();

    void setAssigneeId(String assigneeId);

    ILocaleString getAssignee();

    void setAssignee(ILocaleString assignee);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getProcInstId();

    void setProcInstId(Long procInstId);

    Long getProcDefId();

    void setProcDefId(Long procDefId);

    String getActivityId();

    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getBillNo();

    void setBillNo(String billNo);

    Long getCommentId();

    void setCommentId(Long commentId);

    String getResultNumber();

    void setResultNumber(String resultNumber);

    ILocaleString getResultName();

    void setResultName(ILocaleString resultName);

    String getDecisionType();

    void setDecisionType(String decisionType);

    ILocaleString getNote();

    void setNote(ILocaleString note);

    ILocaleString getOpinion();

    void setOpinion(ILocaleString opinion);

    ILocaleString getNOpinion();

    void setNOpinion(ILocaleString nOpinion);

    String getTerminalWay();

    void setTerminalWay(String terminalWay);

    Boolean getIsPublic();

    void setIsPublic(Boolean isPublic);

    String getBizIdentifyKey();

    void setBizIdentifyKey(String bizIdentifyKey);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);
}
