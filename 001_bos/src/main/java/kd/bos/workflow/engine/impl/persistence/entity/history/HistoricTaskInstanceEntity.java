/*
 * Declares the property contract of a task's history row as getter and setter pairs, and also
 * extends the read view HistoricTaskInstance and Entity, so one object serves both querying and
 * persistence. The pairs cover process links (instance, definition, execution, parent task),
 * people (assignee, owner, starter and sender, with ids and display names), timing (claim, due,
 * end, durations), display pages and forms, and free business fields. Text shown to users is typed
 * ILocaleString, while keys, states and codes are plain String.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history row of a task.
 */
public interface HistoricTaskInstanceEntity extends HistoricTaskInstance, Entity {

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Date getEndTime();

    void setEndTime(Date endTime);

    String getBillNo();

    void setBillNo(String billNo);

    /**
     * Both durationInMillis and realDurationInMillis are plain stored values; nothing in this
     * contract derives them from the start or end times, so whoever ends the task has to set them.
     */
    Long getDurationInMillis();

    void setDurationInMillis(Long durationInMillis);

    String getDeleteReason();

    void setDeleteReason(String deleteReason);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    ILocaleString getName();

    void setName(ILocaleString name);

    Long getParentTaskId();

    void setParentTaskId(Long parentTaskId);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    ILocaleString getOwner();

    void setOwner(ILocaleString owner);

    ILocaleString getAssignee();

    void setAssignee(ILocaleString assignee);

    String getTaskDefinitionKey();

    void setTaskDefinitionKey(String taskDefinitionKey);

    String getFormKey();

    void setFormKey(String formKey);

    /**
     * Primitive int, so unlike the Long ids a priority can never be null through this accessor.
     */
    int getPriority();

    void setPriority(int priority);

    Date getDueDate();

    void setDueDate(Date dueDate);

    Date getClaimTime();

    void setClaimTime(Date claimTime);

    String getCategory();

    void setCategory(String category);

    boolean isDisplay();

    void setDisplay(boolean display);

    Long getStarterId();

    void setStarterId(Long starterId);

    ILocaleString getStartName();

    void setStartName(ILocaleString startName);

    /**
     * The sender id is a String while the starter, assignee and owner ids are Long, so code that
     * compares people across these fields has to convert one side.
     */
    String getSenderId();

    void setSenderId(String senderId);

    ILocaleString getSenderName();

    void setSenderName(ILocaleString senderName);

    ILocaleString getEntityName();

    void setEntityName(ILocaleString entityName);

    ILocaleString getSubject();

    void setSubject(ILocaleString subject);

    Long getAssigneeId();

    void setAssigneeId(Long assigneeId);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    String getExecutionType();

    void setExecutionType(String executionType);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getYzjGroupId();

    void setYzjGroupId(String yzjGroupId);

    String getProcessingPage();

    void setProcessingPage(String processingPage);

    String getProcessingMobilePage();

    void setProcessingMobilePage(String processingMobilePage);

    String getHandleState();

    void setHandleState(String handleState);

    String getDelegationState();

    void setDelegationState(String delegationState);

    String getMobileFormKey();

    void setMobileFormKey(String mobileFormKey);

    /**
     * createDate is filled when the row is built from a live task; modifyDate is not set there and
     * stays empty until some caller writes it.
     */
    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    ILocaleString getSubactivityname();

    void setSubactivityname(ILocaleString subactivityname);

    String getEndType();

    void setEndType(String endType);

    String getSource();

    void setSource(String source);

    ILocaleString getParticipantName();

    void setParticipantName(ILocaleString participantName);

    String getValidateOperation();

    void setValidateOperation(String validateOperation);

    Long getGroupNumber();

    void setGroupNumber(Long groupNumber);

    Long getRealDurationInMillis();

    void setRealDurationInMillis(Long realDurationInMillis);

    String getBatchOp();

    void setBatchOp(String batchOp);

    String getBillType();

    void setBillType(String billType);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    String getOrgViewId();

    void setOrgViewId(String orgViewId);

    ILocaleString getSenderNameFormat();

    void setSenderNameFormat(ILocaleString senderNameFormat);

    ILocaleString getStartNameFormat();

    void setStartNameFormat(ILocaleString startNameFormat);

    ILocaleString getPresentAssignee();

    void setPresentAssignee(ILocaleString presentAssignee);

    String getProcessType();

    void setProcessType(String processType);

    String getControl();

    void setControl(String control);

    Date getBusinessDate();

    void setBusinessDate(Date businessDate);

    /**
     * Primitive double; the implementation turns a missing stored value into 0.0, so an unset
     * number and a real zero cannot be told apart here.
     */
    double getBusinessNumber();

    void setBusinessNumber(double businessNumber);

    String getBusinessFormat();

    void setBusinessFormat(String businessFormat);

    String getBusinessStr1();

    void setBusinessStr1(String businessStr1);

    String getBusinessStr2();

    void setBusinessStr2(String businessStr2);
}
