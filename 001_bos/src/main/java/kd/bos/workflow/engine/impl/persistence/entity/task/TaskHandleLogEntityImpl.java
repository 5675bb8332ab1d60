/*
 * Implements the task handle log on top of a dynamic property object. Every getter reads one named
 * property and every setter writes one, so that object holds all the state and this class adds
 * none. The annotation, the getter and the setter of each property use the same lowercase key.
 * Each key must also appear in the manager's select list for the value to be loaded. The entity
 * type name reported here is the same text the manager uses as its entity name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskHandleLogEntityImpl extends AbstractEntity implements TaskHandleLogEntity {

    public TaskHandleLogEntityImpl() {
    }

    /**
     * Wraps a dynamic object that already holds a log's properties. The getters then read straight
     * from it.
     */
    public TaskHandleLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        // Read as plain text. The manager filters on the value "transfer" of this property.
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "taskid")
    public Long getTaskId() {
        // The long read from the object passes through normalizeId before it is returned. Every id
        // getter in this class does the same.
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    @Override
    public void setTaskId(Long taskId) {
        // Setters store the value as passed, with no checks. A null is handed to the object
        // unchanged.
        dynamicObject.set("taskid", taskId);
    }

    @Override
    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "processdefinitionid")
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processdefinitionid", processDefinitionId);
    }

    @Override
    @SimplePropertyAttribute(name = "activityid")
    public String getActivityId() {
        return dynamicObject.getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    @Override
    @SimplePropertyAttribute(name = "activityname")
    public ILocaleString getActivityName() {
        // Read as a locale string rather than plain text. The subject, owner, assignee, their
        // format variants, note and opinion are read the same way.
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityname", activityName);
    }

    @Override
    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinessKey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @Override
    @SimplePropertyAttribute(name = "billno")
    public String getBillNo() {
        return dynamicObject.getString("billno");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }

    @Override
    @SimplePropertyAttribute(name = "currentsubject")
    public ILocaleString getCurrentSubject() {
        return dynamicObject.getLocaleString("currentsubject");
    }

    @Override
    public void setCurrentSubject(ILocaleString currentSubject) {
        dynamicObject.set("currentsubject", currentSubject);
    }

    @Override
    @SimplePropertyAttribute(name = "ownerid")
    public Long getOwnerId() {
        // Owner id and assignee id are separate properties from the owner and assignee names.
        // Nothing here keeps an id and its name in step.
        return normalizeId(dynamicObject.getLong("ownerid"));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerid", ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = "owner")
    public ILocaleString getOwner() {
        return dynamicObject.getLocaleString("owner");
    }

    @Override
    public void setOwner(ILocaleString owner) {
        dynamicObject.set("owner", owner);
    }

    @Override
    @SimplePropertyAttribute(name = "ownerformat")
    public ILocaleString getOwnerFormat() {
        return dynamicObject.getLocaleString("ownerformat");
    }

    @Override
    public void setOwnerFormat(ILocaleString ownerFormat) {
        dynamicObject.set("ownerformat", ownerFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "assigneeid")
    public Long getAssigneeid() {
        // The method name keeps the lowercase "id" of the property key, unlike getTaskId and
        // getOwnerId.
        return normalizeId(dynamicObject.getLong("assigneeid"));
    }

    @Override
    public void setAssigneeid(Long assigneeid) {
        dynamicObject.set("assigneeid", assigneeid);
    }

    @Override
    @SimplePropertyAttribute(name = "assignee")
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    @SimplePropertyAttribute(name = "assigneeformat")
    public ILocaleString getAssigneeFormat() {
        return dynamicObject.getLocaleString("assigneeformat");
    }

    @Override
    public void setAssigneeFormat(ILocaleString assigneeFormat) {
        dynamicObject.set("assigneeformat", assigneeFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "note")
    public ILocaleString getNote() {
        return dynamicObject.getLocaleString("note");
    }

    @Override
    public void setNote(ILocaleString note) {
        dynamicObject.set("note", note);
    }

    @Override
    @SimplePropertyAttribute(name = "opinion")
    public ILocaleString getOpinion() {
        return dynamicObject.getLocaleString("opinion");
    }

    @Override
    public void setOpinion(ILocaleString opinion) {
        dynamicObject.set("opinion", opinion);
    }

    @Override
    @SimplePropertyAttribute(name = "terminalway")
    public String getTerminalWay() {
        return dynamicObject.getString("terminalway");
    }

    @Override
    public void setTerminalWay(String terminalWay) {
        dynamicObject.set("terminalway", terminalWay);
    }

    @Override
    @SimplePropertyAttribute(name = "scenes")
    public String getScenes() {
        return dynamicObject.getString("scenes");
    }

    @Override
    public void setScenes(String scenes) {
        dynamicObject.set("scenes", scenes);
    }

    @Override
    @SimplePropertyAttribute(name = "isadminforward")
    public boolean getIsadminforward() {
        // Named getIsadminforward rather than isIsadminforward. Booleans are read through
        // getBoolean and returned as primitives, so these getters never return null.
        return dynamicObject.getBoolean("isadminforward");
    }

    @Override
    public void setIsadminforward(boolean isadminforward) {
        // Boolean setters take primitives, so a null can never be written through them.
        dynamicObject.set("isadminforward", isadminforward);
    }

    @Override
    @SimplePropertyAttribute(name = "subscribe")
    public boolean isSubscribe() {
        return dynamicObject.getBoolean("subscribe");
    }

    @Override
    public void setSubscribe(boolean subscribe) {
        dynamicObject.set("subscribe", subscribe);
    }

    @Override
    @SimplePropertyAttribute(name = "status")
    public boolean isStatus() {
        return dynamicObject.getBoolean("status");
    }

    @Override
    public void setStatus(boolean status) {
        dynamicObject.set("status", status);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        // The manager sorts transfer logs by this property, newest first, to pick the latest one
        // per task.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        // Dates are stored as passed. This class neither sets nor updates them on its own.
        dynamicObject.set("createdate", createDate);
    }

    @Override
    @SimplePropertyAttribute(name = "modifydate")
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifydate", modifyDate);
    }

    @Override
    public String getDynObjTypeName() {
        // Must equal the manager's entity name, "wf_taskhandlelog", since both name the same
        // stored entity.
        return "wf_taskhandlelog";
    }
}
