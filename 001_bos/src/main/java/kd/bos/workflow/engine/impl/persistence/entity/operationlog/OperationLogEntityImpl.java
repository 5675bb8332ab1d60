/*
 * Implements the operation log entry over a DynamicObject of type wf_operationlog, the same entity
 * name that OperationLogEntityManagerImpl queries. Each getter reads one field and its setter
 * writes the same key, so the backing object is the only state and nothing is cached or checked.
 * Long ids pass through normalizeId on reading; strings, localized texts, dates, the int step and
 * the Boolean flag come back as stored.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class OperationLogEntityImpl extends AbstractEntity implements OperationLogEntity {

    /**
     * Starts without a given row; the backing object is left to AbstractEntity's no-argument
     * constructor.
     */
    public OperationLogEntityImpl() {
    }

    /**
     * Wraps the given row, so every accessor below works on that object's fields.
     */
    public OperationLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        // The type is stored as any string; this class checks no value.
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "step")
    public int getStep() {
        // Read with getInt into a primitive, so the result is never null; calculateLogStep reads
        // this same step field, takes the highest one of a process instance and adds one.
        return dynamicObject.getInt("step");
    }

    @Override
    public void setStep(int step) {
        // Stored as given, with no check against the steps already logged, so two entries share a
        // step when callers set the same number.
        dynamicObject.set("step", step);
    }

    @Override
    @SimplePropertyAttribute(name = "owner")
    public ILocaleString getOwner() {
        // owner and assignee are localized names stored apart from ownerid and assigneeid; nothing
        // here keeps a name and its id in step.
        return dynamicObject.getLocaleString("owner");
    }

    @Override
    public void setOwner(ILocaleString owner) {
        dynamicObject.set("owner", owner);
    }

    @Override
    @SimplePropertyAttribute(name = "ownerid")
    public Long getOwnerId() {
        // Read as a long and passed through normalizeId, as are taskid, procinstid, procdefid and
        // commentid below.
        return normalizeId(dynamicObject.getLong("ownerid"));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        // Stored as given, null included; normalization applies only on reading.
        dynamicObject.set("ownerid", ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = "assigneeid")
    public String getAssigneeId() {
        // Kept as text, unlike ownerid, and read without normalizeId.
        return dynamicObject.getString("assigneeid");
    }

    @Override
    public void setAssigneeId(String assigneeId) {
        dynamicObject.set("assigneeid", assigneeId);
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
    @SimplePropertyAttribute(name = "taskid")
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskid", taskId);
    }

    @Override
    @SimplePropertyAttribute(name = "procinstid")
    public Long getProcInstId() {
        return normalizeId(dynamicObject.getLong("procinstid"));
    }

    @Override
    public void setProcInstId(Long procInstId) {
        dynamicObject.set("procinstid", procInstId);
    }

    @Override
    @SimplePropertyAttribute(name = "procdefid")
    public Long getProcDefId() {
        return normalizeId(dynamicObject.getLong("procdefid"));
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("procdefid", procDefId);
    }

    @Override
    @SimplePropertyAttribute(name = "activityid")
    public String getActivityId() {
        // activityid is text and activityname a separate localized field; changing one leaves the
        // other as it was.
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
    @SimplePropertyAttribute(name = "commentid")
    public Long getCommentId() {
        return normalizeId(dynamicObject.getLong("commentid"));
    }

    @Override
    public void setCommentId(Long commentId) {
        dynamicObject.set("commentid", commentId);
    }

    @Override
    @SimplePropertyAttribute(name = "resultnumber")
    public String getResultNumber() {
        // The result has a number and a separately stored localized name; setting one leaves the
        // other unchanged.
        return dynamicObject.getString("resultnumber");
    }

    @Override
    public void setResultNumber(String resultNumber) {
        dynamicObject.set("resultnumber", resultNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "resultname")
    public ILocaleString getResultName() {
        return dynamicObject.getLocaleString("resultname");
    }

    @Override
    public void setResultName(ILocaleString resultName) {
        dynamicObject.set("resultname", resultName);
    }

    @Override
    @SimplePropertyAttribute(name = "decisiontype")
    public String getDecisionType() {
        return dynamicObject.getString("decisiontype");
    }

    @Override
    public void setDecisionType(String decisionType) {
        dynamicObject.set("decisiontype", decisionType);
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
        // opinion and nopinion are two separate localized fields with their own keys; each setter
        // changes only its own.
        return dynamicObject.getLocaleString("opinion");
    }

    @Override
    public void setOpinion(ILocaleString opinion) {
        dynamicObject.set("opinion", opinion);
    }

    @Override
    @SimplePropertyAttribute(name = "nopinion")
    public ILocaleString getNOpinion() {
        return dynamicObject.getLocaleString("nopinion");
    }

    @Override
    public void setNOpinion(ILocaleString nOpinion) {
        dynamicObject.set("nopinion", nOpinion);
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
    @SimplePropertyAttribute(name = "ispublic")
    public Boolean getIsPublic() {
        return dynamicObject.getBoolean("ispublic");
    }

    @Override
    public void setIsPublic(Boolean isPublic) {
        // Stored as given, null included; no mapping of null to false is done here.
        dynamicObject.set("ispublic", isPublic);
    }

    @Override
    @SimplePropertyAttribute(name = "bizidentifykey")
    public String getBizIdentifyKey() {
        return dynamicObject.getString("bizidentifykey");
    }

    @Override
    public void setBizIdentifyKey(String bizIdentifyKey) {
        dynamicObject.set("bizidentifykey", bizIdentifyKey);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        // createdate and modifydate are only read and written here; nothing in this class sets
        // them when an entry is made or changed.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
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
        // The same name that OperationLogEntityManagerImpl.getEntityName returns, so rows written
        // through this class are the ones its queries find.
        return "wf_operationlog";
    }
}
