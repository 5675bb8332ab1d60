/*
 * Declares the fields of the history row kept for a process instance. These are its ids and parent
 * instance, business key, bill and entity data, start and end activities and times, durations,
 * localized names and subject, and audit ids and dates. It extends HistoricProcessInstance, so the
 * same object also serves as that history type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history row of a process instance.
 */
public interface HistoricProcessInstanceEntity extends HistoricProcessInstance, Entity {

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    /**
     * Left unset when the Impl builds a row from a starting instance, because that constructor
     * fills only start data.
     */
    Date getEndTime();

    void setEndTime(Date endTime);

    Long getDurationInMillis();

    void setDurationInMillis(Long durationInMillis);

    /**
     * Set from the starting execution; from this id the Impl also looks up the user's name for
     * getStartName.
     */
    Long getStartUserId();

    void setStartUserId(Long startUserId);

    String getDeleteReason();

    void setDeleteReason(String deleteReason);

    String getBillNo();

    void setBillNo(String billNo);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    /**
     * Same field as getEntityNumber.
     */
    String getEntitynumber();

    String getStartActivityId();

    void setStartActivityId(String startActivityId);

    String getEndActivityId();

    void setEndActivityId(String endActivityId);

    /**
     * The Impl's start constructor gives a top-level instance 0 rather than null, and gives a
     * child instance its parent execution's id.
     */
    Long getSuperProcessInstanceId();

    void setSuperProcessInstanceId(Long superProcessInstanceId);

    ILocaleString getName();

    void setName(ILocaleString name);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    ILocaleString getSubject();

    void setSubject(ILocaleString subject);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    ILocaleString getEntraBillName();

    void setEntraBillName(ILocaleString entraBillName);

    Long getMainOrgId();

    void setMainOrgId(Long mainOrgId);

    Long getSchemeId();

    void setSchemeId(Long schemeId);

    Long getTestingPlanId();

    void setTestingPlanId(Long testingPlanId);

    /**
     * A separate stored field from getDurationInMillis; nothing here derives one from the other.
     */
    Long getRealDurationInMillis();

    void setRealDurationInMillis(Long realDurationInMillis);

    String getEndType();

    void setEndType(String endType);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    ILocaleString getStartName();

    void setStartName(ILocaleString startName);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    String getBillType();

    void setBillType(String billType);

    String getBusinessId();

    void setBusinessId(String businessId);

    String getProcessType();

    void setProcessType(String processType);

    Long getOrgViewId();

    void setOrgViewId(Long orgViewId);

    /**
     * Copied from the starting execution, next to getStartName, which the Impl looks up itself.
     */
    ILocaleString getStarUserNameFormat();

    void setStarUserNameFormat(ILocaleString starUserNameFormat);
}
