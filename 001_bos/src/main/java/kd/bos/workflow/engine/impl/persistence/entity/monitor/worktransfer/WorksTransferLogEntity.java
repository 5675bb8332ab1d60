/*
 * Declares the accessors of a work transfer log record: the task, process definition, role and
 * activity it concerns, the original auditor and the new ones, and who created and last changed
 * it. Localized texts such as names and the batch message use ILocaleString. Ids are Long, except
 * the new auditor id and the activity id, which are strings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of work handed from one auditor to others.
 */
public interface WorksTransferLogEntity extends Entity {

    ILocaleString getBatchNoMsg();

    void setBatchNoMsg(ILocaleString batchNoMsg);

    String getNumber();

    void setNumber(String number);

    ILocaleString getName();

    void setName(ILocaleString name);

    String getProcVersion();

    void setProcVersion(String procVersion);

    String getBillNo();

    void setBillNo(String billNo);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Long getRoleId();

    void setRoleId(Long roleId);

    Long getOrigAuditorId();

    void setOrigAuditorId(Long origAuditorId);

    ILocaleString getOrigAuditorName();

    void setOrigAuditorName(ILocaleString origAuditorName);

    /**
     * A String, unlike the Long original auditor id; the manager's insert method also receives the
     * new auditors as one String, newAuditorIds.
     */
    String getNewAuditorId();

    void setNewAuditorId(String newAuditorId);

    ILocaleString getNewAuditorName();

    void setNewAuditorName(ILocaleString newAuditorName);

    String getType();

    void setType(String type);

    String getActivityId();

    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Long getModifierId();

    void setModifierId(Long modifierId);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);
}
