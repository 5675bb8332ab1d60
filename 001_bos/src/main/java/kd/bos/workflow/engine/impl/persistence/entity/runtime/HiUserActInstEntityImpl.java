/*
 * Backs the user-position record with the DynamicObject held by AbstractEntity; each getter reads,
 * and each setter writes, the column of the same name. The getters carry SimplePropertyAttribute
 * with that column name, which marks them as the entity's simple properties. Id getters pass the
 * stored long through normalizeId, while setters store the Long they are given unchanged.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HiUserActInstEntityImpl extends AbstractEntity implements HiUserActInstEntity {

    /**
     * The no-argument constructor leaves the row to AbstractEntity; the other constructor wraps a
     * loaded DynamicObject.
     */
    public HiUserActInstEntityImpl() {
    }

    public HiUserActInstEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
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
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }

    @Override
    @SimplePropertyAttribute(name = "currentactid")
    public String getCurrentActId() {
        // String columns are returned as the row holds them, with no trimming or default.
        return dynamicObject.getString("currentactid");
    }

    @Override
    public void setCurrentActId(String currentActId) {
        dynamicObject.set("currentactid", currentActId);
    }

    @Override
    @SimplePropertyAttribute(name = "lastusernodeactid")
    public String getLastUserNodeActId() {
        return dynamicObject.getString("lastusernodeactid");
    }

    @Override
    public void setLastUserNodeActId(String lastUserNodeActId) {
        dynamicObject.set("lastusernodeactid", lastUserNodeActId);
    }

    @Override
    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinesskey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    @SimplePropertyAttribute(name = "proinstid")
    public Long getProinstId() {
        // The raw long is read and then normalised, so callers of the id getters see normalizeId's
        // result rather than the stored number.
        return normalizeId(dynamicObject.getLong("proinstid"));
    }

    @Override
    public void setProinstId(Long proinstId) {
        // Stores the given Long as it is; a null is passed to the row unchanged.
        dynamicObject.set("proinstid", proinstId);
    }

    @Override
    @SimplePropertyAttribute(name = "pathjson")
    public String getPathJson() {
        // The path JSON is kept as text and is not parsed here.
        return dynamicObject.getString("pathjson");
    }

    @Override
    public void setPathJson(String pathJson) {
        dynamicObject.set("pathjson", pathJson);
    }

    @Override
    @SimplePropertyAttribute(name = "lastnodecid")
    public String getLastNodeCid() {
        return dynamicObject.getString("lastnodecid");
    }

    @Override
    public void setLastNodeCid(String lastNodeCid) {
        dynamicObject.set("lastnodecid", lastNodeCid);
    }

    @Override
    @SimplePropertyAttribute(name = "currentactinstid")
    public Long getCurrentActinstId() {
        // Read and normalised the same way as the other id columns.
        return normalizeId(dynamicObject.getLong("currentactinstid"));
    }

    @Override
    public void setCurrentActinstId(Long currentActinstId) {
        dynamicObject.set("currentactinstid", currentActinstId);
    }

    @Override
    @SimplePropertyAttribute(name = "lastnodeactinstid")
    public Long getLastNodeActinstId() {
        return normalizeId(dynamicObject.getLong("lastnodeactinstid"));
    }

    @Override
    public void setLastNodeActinstId(Long lastNodeActinstId) {
        dynamicObject.set("lastnodeactinstid", lastNodeActinstId);
    }

    @Override
    @SimplePropertyAttribute(name = "endtime")
    public Date getEndTime() {
        // The end time is whatever was stored; this class never sets it by itself.
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    @Override
    @SimplePropertyAttribute(name = "executionid")
    public Long getExecutionId() {
        // executionid and currentexecutionid are separate columns with separate accessors, so
        // setting one leaves the other as it was.
        return normalizeId(dynamicObject.getLong("executionid"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionid", executionId);
    }

    @Override
    @SimplePropertyAttribute(name = "taskid")
    public Long getTaskId() {
        // The task id is normalised on read like the other ids.
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskid", taskId);
    }

    @Override
    @SimplePropertyAttribute(name = "lastnodename")
    public ILocaleString getLastNodeName() {
        // Localised names are read and written as ILocaleString values, one column each.
        return dynamicObject.getLocaleString("lastnodename");
    }

    @Override
    public void setLastNodeName(ILocaleString lastNodeName) {
        dynamicObject.set("lastnodename", lastNodeName);
    }

    @Override
    @SimplePropertyAttribute(name = "currentnodename")
    public ILocaleString getCurrentNodeName() {
        return dynamicObject.getLocaleString("currentnodename");
    }

    @Override
    public void setCurrentNodeName(ILocaleString currentNodeName) {
        dynamicObject.set("currentnodename", currentNodeName);
    }

    @Override
    @SimplePropertyAttribute(name = "currentexecutionid")
    public Long getCurrentExecutionId() {
        return normalizeId(dynamicObject.getLong("currentexecutionid"));
    }

    @Override
    public void setCurrentExecutionId(Long currentExecutionId) {
        dynamicObject.set("currentexecutionid", currentExecutionId);
    }

    @Override
    @SimplePropertyAttribute(name = "joinflag")
    public String getJoinFlag() {
        // The join flag is stored as plain text, with no check on its value.
        return dynamicObject.getString("joinflag");
    }

    @Override
    public void setJoinFlag(String joinFlag) {
        dynamicObject.set("joinflag", joinFlag);
    }

    @Override
    @SimplePropertyAttribute(name = "endtype")
    public String getEndType() {
        // The end type is also free text here, and no value is checked.
        return dynamicObject.getString("endtype");
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endtype", endType);
    }

    @Override
    public String getDynObjTypeName() {
        // Names the entity type of this record; the column keys used above belong to it.
        return "wf_hiuseractinst";
    }
}
