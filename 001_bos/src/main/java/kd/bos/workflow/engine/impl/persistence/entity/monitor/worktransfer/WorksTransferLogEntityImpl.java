/*
 * Implements the work transfer log record over a DynamicObject of type wf_workstransferlog. Each
 * getter reads one field of that object, and its setter writes the same key, so the object held by
 * AbstractEntity is the only state and nothing is cached or checked here. Long id getters pass the
 * stored value through normalizeId on reading, while string, date and localized fields come back
 * as stored. The SimplePropertyAttribute on each getter names the same key that the getter and its
 * setter use, so renaming a field means changing all three places together.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class WorksTransferLogEntityImpl extends AbstractEntity implements WorksTransferLogEntity {

    /**
     * Starts without a given row; the backing object is left to AbstractEntity's no-argument
     * constructor.
     */
    public WorksTransferLogEntityImpl() {
    }

    /**
     * Wraps the given row, so every accessor below reads and writes that object's fields and
     * changes land in it directly.
     */
    public WorksTransferLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "batchnomsg")
    public ILocaleString getBatchNoMsg() {
        // A localized field: read with getLocaleString and written with the ILocaleString the
        // setter receives, under the same key batchnomsg, as are name, origauditorname,
        // newauditorname and activityname.
        return dynamicObject.getLocaleString("batchnomsg");
    }

    @Override
    public void setBatchNoMsg(ILocaleString batchNoMsg) {
        dynamicObject.set("batchnomsg", batchNoMsg);
    }

    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "procversion")
    public String getProcVersion() {
        return dynamicObject.getString("procversion");
    }

    @Override
    public void setProcVersion(String procVersion) {
        dynamicObject.set("procversion", procVersion);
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
    @SimplePropertyAttribute(name = "taskid")
    public Long getTaskId() {
        // Read as a long and passed through normalizeId; the same holds for every Long id getter
        // of this class: processdefinitionid, roleid, origauditorid, creatorid and modifierid.
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    @Override
    public void setTaskId(Long taskId) {
        // The setter stores the Long as given, null included; only reading goes through
        // normalizeId.
        dynamicObject.set("taskid", taskId);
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
    @SimplePropertyAttribute(name = "roleid")
    public Long getRoleId() {
        return normalizeId(dynamicObject.getLong("roleid"));
    }

    @Override
    public void setRoleId(Long roleId) {
        dynamicObject.set("roleid", roleId);
    }

    @Override
    @SimplePropertyAttribute(name = "origauditorid")
    public Long getOrigAuditorId() {
        return normalizeId(dynamicObject.getLong("origauditorid"));
    }

    @Override
    public void setOrigAuditorId(Long origAuditorId) {
        dynamicObject.set("origauditorid", origAuditorId);
    }

    @Override
    @SimplePropertyAttribute(name = "origauditorname")
    public ILocaleString getOrigAuditorName() {
        return dynamicObject.getLocaleString("origauditorname");
    }

    @Override
    public void setOrigAuditorName(ILocaleString origAuditorName) {
        dynamicObject.set("origauditorname", origAuditorName);
    }

    @Override
    @SimplePropertyAttribute(name = "newauditorid")
    public String getNewAuditorId() {
        // Read as a plain string and not passed through normalizeId, because the new auditor id is
        // held as text rather than as a Long.
        return dynamicObject.getString("newauditorid");
    }

    @Override
    public void setNewAuditorId(String newAuditorId) {
        dynamicObject.set("newauditorid", newAuditorId);
    }

    @Override
    @SimplePropertyAttribute(name = "newauditorname")
    public ILocaleString getNewAuditorName() {
        return dynamicObject.getLocaleString("newauditorname");
    }

    @Override
    public void setNewAuditorName(ILocaleString newAuditorName) {
        dynamicObject.set("newauditorname", newAuditorName);
    }

    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        // Stored as any string; this class checks no value of the type, and the setter accepts
        // whatever it is given.
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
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
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityname", activityName);
    }

    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong("creatorid"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        // The create and modify dates are only read and written here; nothing in this class fills
        // them when a record is made or changed.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }

    @Override
    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierid"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid", modifierId);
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
        // The dynamic object type whose fields the keys used by the accessors above name.
        return "wf_workstransferlog";
    }
}
