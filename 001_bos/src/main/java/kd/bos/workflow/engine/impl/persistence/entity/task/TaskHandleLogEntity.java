/*
 * Declares the stored record of one handling of a task: ids tying it to the task, process
 * instance, process definition and node, the bill it concerns, the user it came from and the user
 * it went to, the note and opinion, a few flags, and its creation and modification times.
 * Implementations read and write these values through a property store. The manager interface uses
 * type, taskid, ownerid and createdate to find a task's latest transfer.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A logged handling of a task (transfer, forward, ...): from whom, to whom, with which note.
 */
public interface TaskHandleLogEntity extends Entity {

    /**
     * The kind of handling. The manager looks up transfers by the type value "transfer".
     */
    String getType();

    void setType(String type);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getActivityId();

    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getBillNo();

    void setBillNo(String billNo);

    ILocaleString getCurrentSubject();

    void setCurrentSubject(ILocaleString currentSubject);

    /**
     * When the manager searches for a task's latest transfer, it compares this owner id with the
     * caller's user. The owner is therefore the user who handed the task on.
     */
    Long getOwnerId();

    void setOwnerId(Long ownerId);

    ILocaleString getOwner();

    void setOwner(ILocaleString owner);

    ILocaleString getOwnerFormat();

    void setOwnerFormat(ILocaleString ownerFormat);

    Long getAssigneeid();

    void setAssigneeid(Long assigneeid);

    ILocaleString getAssignee();

    void setAssignee(ILocaleString assignee);

    ILocaleString getAssigneeFormat();

    void setAssigneeFormat(ILocaleString assigneeFormat);

    ILocaleString getNote();

    void setNote(ILocaleString note);

    ILocaleString getOpinion();

    void setOpinion(ILocaleString opinion);

    String getTerminalWay();

    void setTerminalWay(String terminalWay);

    String getScenes();

    void setScenes(String scenes);

    boolean getIsadminforward();

    void setIsadminforward(boolean isadminforward);

    boolean isSubscribe();

    void setSubscribe(boolean subscribe);

    boolean isStatus();

    void setStatus(boolean status);

    /**
     * Transfer logs are sorted on the creation date, newest first.
     */
    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);
}
