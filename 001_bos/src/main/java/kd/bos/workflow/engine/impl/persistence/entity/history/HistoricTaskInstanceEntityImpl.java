/*
 * Wraps one DynamicObject of type wf_hitaskinst as a historic task: every getter reads a named
 * property from the inherited dynamicObject and every setter writes the same key, so the class
 * keeps no copy of the data apart from currentActInst. A row is built either around a
 * DynamicObject loaded from storage or from a live TaskEntity and its ExecutionEntity, in which
 * case it shares the task's id and most fields are copied once, at creation. Long-valued
 * properties pass through the inherited normalizeId before being returned. Fixed answers for
 * history-only state (from history, active, suspension) let it stand in for a runtime task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

/**
 * All column state lives in the inherited dynamicObject and each accessor goes to it directly on
 * every call; there is no caching or change tracking in this class.
 */
public class HistoricTaskInstanceEntityImpl extends AbstractEntity implements HistoricTaskInstanceEntity {

    /** The activity instance a recovered task's execution goes back to; held only in memory. */
    private transient Long currentActInst;

    /**
     * Sets nothing itself; the setters called right after it by the task-copy constructor rely on
     * the dynamicObject prepared by AbstractEntity's no-argument constructor.
     */
    public HistoricTaskInstanceEntityImpl() {
    }

    /**
     * Wraps a row already loaded from storage; values are read from it on each getter call rather
     * than copied here.
     */
    public HistoricTaskInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Pattern for every pair below: the annotation on the getter names the property key, the
     * getter reads that key and the setter writes the same key. Renaming one of the three without
     * the others makes a getter return something the setter never wrote.
     */
    @Override
    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        // Id getters read the raw long and pass it through the inherited normalizeId before
        // returning it, while the setters store the given Long unchanged.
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
    @SimplePropertyAttribute(name = "endtime")
    public Date getEndTime() {
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        // The task-copy constructor never sets the end time, so a row built from a live task has
        // none until this is called.
        dynamicObject.set("endtime", endTime);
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
    @SimplePropertyAttribute(name = "durationinmillis")
    public Long getDurationInMillis() {
        // Durations go through the same normalizeId path as the id fields rather than being
        // returned as the plain stored long.
        return normalizeId(dynamicObject.getLong("durationinmillis"));
    }

    @Override
    public void setDurationInMillis(Long durationInMillis) {
        dynamicObject.set("durationinmillis", durationInMillis);
    }

    @Override
    @SimplePropertyAttribute(name = "deletereason")
    public String getDeleteReason() {
        return dynamicObject.getString("deletereason");
    }

    @Override
    public void setDeleteReason(String deleteReason) {
        dynamicObject.set("deletereason", deleteReason);
    }

    @Override
    @SimplePropertyAttribute(name = "executionid")
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionid"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionid", executionId);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        // Localized fields are read with getLocaleString and written by storing the given
        // ILocaleString object under the key.
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "parenttaskid")
    public Long getParentTaskId() {
        return normalizeId(dynamicObject.getLong("parenttaskid"));
    }

    @Override
    public void setParentTaskId(Long parentTaskId) {
        dynamicObject.set("parenttaskid", parentTaskId);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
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
    @SimplePropertyAttribute(name = "assignee")
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    @SimplePropertyAttribute(name = "taskdefinitionkey")
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskdefinitionkey");
    }

    @Override
    public void setTaskDefinitionKey(String taskDefinitionKey) {
        dynamicObject.set("taskdefinitionkey", taskDefinitionKey);
    }

    @Override
    @SimplePropertyAttribute(name = "formkey")
    public String getFormKey() {
        return dynamicObject.getString("formkey");
    }

    @Override
    public void setFormKey(String formKey) {
        dynamicObject.set("formkey", formKey);
    }

    @Override
    @SimplePropertyAttribute(name = "priority")
    public int getPriority() {
        // Returns a primitive, so unlike the Long ids the priority has no null state through this
        // accessor.
        return dynamicObject.getInt("priority");
    }

    @Override
    public void setPriority(int priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    @SimplePropertyAttribute(name = "duedate")
    public Date getDueDate() {
        return dynamicObject.getDate("duedate");
    }

    @Override
    public void setDueDate(Date dueDate) {
        dynamicObject.set("duedate", dueDate);
    }

    @Override
    @SimplePropertyAttribute(name = "claimtime")
    public Date getClaimTime() {
        return dynamicObject.getDate("claimtime");
    }

    @Override
    public void setClaimTime(Date claimTime) {
        dynamicObject.set("claimtime", claimTime);
    }

    @Override
    @SimplePropertyAttribute(name = "category")
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    @Override
    @SimplePropertyAttribute(name = "display")
    public boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setDisplay(boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    @SimplePropertyAttribute(name = "starterid")
    public Long getStarterId() {
        return normalizeId(dynamicObject.getLong("starterid"));
    }

    @Override
    public void setStarterId(Long starterId) {
        dynamicObject.set("starterid", starterId);
    }

    @Override
    @SimplePropertyAttribute(name = "startname")
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startname");
    }

    @Override
    public void setStartName(ILocaleString startName) {
        dynamicObject.set("startname", startName);
    }

    @Override
    @SimplePropertyAttribute(name = "senderid")
    public String getSenderId() {
        // Read as a String even though starterid, assigneeid and ownerid are Long, and the task
        // copy keeps that split.
        return dynamicObject.getString("senderid");
    }

    @Override
    public void setSenderId(String senderId) {
        dynamicObject.set("senderid", senderId);
    }

    @Override
    @SimplePropertyAttribute(name = "sendername")
    public ILocaleString getSenderName() {
        return dynamicObject.getLocaleString("sendername");
    }

    @Override
    public void setSenderName(ILocaleString senderName) {
        dynamicObject.set("sendername", senderName);
    }

    @Override
    @SimplePropertyAttribute(name = "entityname")
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityname");
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityname", entityName);
    }

    @Override
    @SimplePropertyAttribute(name = "subject")
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public void setSubject(ILocaleString subject) {
        dynamicObject.set("subject", subject);
    }

    @Override
    @SimplePropertyAttribute(name = "assigneeid")
    public Long getAssigneeId() {
        return normalizeId(dynamicObject.getLong("assigneeid"));
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeid", assigneeId);
    }

    @Override
    @SimplePropertyAttribute(name = "ownerid")
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerid"));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerid", ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = "executiontype")
    public String getExecutionType() {
        return dynamicObject.getString("executiontype");
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set("executiontype", executionType);
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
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
    @SimplePropertyAttribute(name = "yzjgroupid")
    public String getYzjGroupId() {
        return dynamicObject.getString("yzjgroupid");
    }

    @Override
    public void setYzjGroupId(String yzjGroupId) {
        dynamicObject.set("yzjgroupid", yzjGroupId);
    }

    @Override
    @SimplePropertyAttribute(name = "processingpage")
    public String getProcessingPage() {
        return dynamicObject.getString("processingpage");
    }

    @Override
    public void setProcessingPage(String processingPage) {
        dynamicObject.set("processingpage", processingPage);
    }

    @Override
    @SimplePropertyAttribute(name = "processingmobilepage")
    public String getProcessingMobilePage() {
        return dynamicObject.getString("processingmobilepage");
    }

    @Override
    public void setProcessingMobilePage(String processingMobilePage) {
        dynamicObject.set("processingmobilepage", processingMobilePage);
    }

    @Override
    @SimplePropertyAttribute(name = "handlestate")
    public String getHandleState() {
        return dynamicObject.getString("handlestate");
    }

    @Override
    public void setHandleState(String handleState) {
        dynamicObject.set("handlestate", handleState);
    }

    @Override
    @SimplePropertyAttribute(name = "delegationstate")
    public String getDelegationState() {
        return dynamicObject.getString("delegationstate");
    }

    @Override
    public void setDelegationState(String delegationState) {
        dynamicObject.set("delegationstate", delegationState);
    }

    @Override
    @SimplePropertyAttribute(name = "mobileformkey")
    public String getMobileFormKey() {
        return dynamicObject.getString("mobileformkey");
    }

    @Override
    public void setMobileFormKey(String mobileFormKey) {
        dynamicObject.set("mobileformkey", mobileFormKey);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        // In this class only the task-copy constructor writes createdate; modifydate has no writer
        // here apart from its own setter.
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
    @SimplePropertyAttribute(name = "subactivityname")
    public ILocaleString getSubactivityname() {
        return dynamicObject.getLocaleString("subactivityname");
    }

    @Override
    public void setSubactivityname(ILocaleString subactivityname) {
        dynamicObject.set("subactivityname", subactivityname);
    }

    @Override
    @SimplePropertyAttribute(name = "endtype")
    public String getEndType() {
        return dynamicObject.getString("endtype");
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endtype", endType);
    }

    @Override
    @SimplePropertyAttribute(name = "source")
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    @Override
    @SimplePropertyAttribute(name = "participantname")
    public ILocaleString getParticipantName() {
        return dynamicObject.getLocaleString("participantname");
    }

    @Override
    public void setParticipantName(ILocaleString participantName) {
        dynamicObject.set("participantname", participantName);
    }

    @Override
    @SimplePropertyAttribute(name = "validateoperation")
    public String getValidateOperation() {
        return dynamicObject.getString("validateoperation");
    }

    @Override
    public void setValidateOperation(String validateOperation) {
        dynamicObject.set("validateoperation", validateOperation);
    }

    @Override
    @SimplePropertyAttribute(name = "groupnumber")
    public Long getGroupNumber() {
        // Group number is a Long read through normalizeId like the ids.
        return normalizeId(dynamicObject.getLong("groupnumber"));
    }

    @Override
    public void setGroupNumber(Long groupNumber) {
        dynamicObject.set("groupnumber", groupNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "realdurationinmillis")
    public Long getRealDurationInMillis() {
        return normalizeId(dynamicObject.getLong("realdurationinmillis"));
    }

    @Override
    public void setRealDurationInMillis(Long realDurationInMillis) {
        dynamicObject.set("realdurationinmillis", realDurationInMillis);
    }

    @Override
    @SimplePropertyAttribute(name = "batchop")
    public String getBatchOp() {
        return dynamicObject.getString("batchop");
    }

    @Override
    public void setBatchOp(String batchOp) {
        dynamicObject.set("batchop", batchOp);
    }

    @Override
    @SimplePropertyAttribute(name = "billtype")
    public String getBillType() {
        return dynamicObject.getString("billtype");
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set("billtype", billType);
    }

    @Override
    @SimplePropertyAttribute(name = "biztraceno")
    public String getBizTraceNo() {
        return dynamicObject.getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("biztraceno", bizTraceNo);
    }

    @Override
    @SimplePropertyAttribute(name = "orgunitid")
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgunitid"));
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgunitid", orgUnitId);
    }

    @Override
    @SimplePropertyAttribute(name = "orgviewid")
    public String getOrgViewId() {
        return dynamicObject.getString("orgviewid");
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set("orgviewid", orgViewId);
    }

    @Override
    @SimplePropertyAttribute(name = "sendernameformat")
    public ILocaleString getSenderNameFormat() {
        return dynamicObject.getLocaleString("sendernameformat");
    }

    @Override
    public void setSenderNameFormat(ILocaleString senderNameFormat) {
        dynamicObject.set("sendernameformat", senderNameFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "startnameformat")
    public ILocaleString getStartNameFormat() {
        return dynamicObject.getLocaleString("startnameformat");
    }

    @Override
    public void setStartNameFormat(ILocaleString startNameFormat) {
        dynamicObject.set("startnameformat", startNameFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "presentassignee")
    public ILocaleString getPresentAssignee() {
        return dynamicObject.getLocaleString("presentassignee");
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        dynamicObject.set("presentassignee", presentAssignee);
    }

    @Override
    @SimplePropertyAttribute(name = "processtype")
    public String getProcessType() {
        return dynamicObject.getString("processtype");
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processtype", processType);
    }

    @Override
    @SimplePropertyAttribute(name = "control")
    public String getControl() {
        return dynamicObject.getString("control");
    }

    @Override
    public void setControl(String control) {
        dynamicObject.set("control", control);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_date")
    public Date getBusinessDate() {
        // The business fields use keys that differ from their method names (biz_date, biz_number,
        // bizformat, biz_str1, biz_str2), so queries and filters on these columns must use the
        // key, not a name derived from the method.
        return dynamicObject.getDate("biz_date");
    }

    @Override
    public void setBusinessDate(Date businessDate) {
        dynamicObject.set("biz_date", businessDate);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_number")
    public double getBusinessNumber() {
        // Reads the BigDecimal twice, once to test for null and once to convert. A stored 12.50
        // returns 12.5 and a missing value returns 0.0, so callers cannot tell an unset number
        // from a real zero.
        return dynamicObject.getBigDecimal("biz_number") == null ? 0D : dynamicObject.getBigDecimal("biz_number").doubleValue();
    }

    @Override
    public void setBusinessNumber(double businessNumber) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 rather than the
        // long binary expansion that new BigDecimal(0.1) would give, and a value written and read
        // back keeps its printed form. Writing 0 stores 0.0, never an empty field.
        dynamicObject.set("biz_number", java.math.BigDecimal.valueOf(businessNumber));
    }

    @Override
    @SimplePropertyAttribute(name = "bizformat")
    public String getBusinessFormat() {
        return dynamicObject.getString("bizformat");
    }

    @Override
    public void setBusinessFormat(String businessFormat) {
        dynamicObject.set("bizformat", businessFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_str1")
    public String getBusinessStr1() {
        return dynamicObject.getString("biz_str1");
    }

    @Override
    public void setBusinessStr1(String businessStr1) {
        dynamicObject.set("biz_str1", businessStr1);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_str2")
    public String getBusinessStr2() {
        return dynamicObject.getString("biz_str2");
    }

    @Override
    public void setBusinessStr2(String businessStr2) {
        dynamicObject.set("biz_str2", businessStr2);
    }

    @Override
    public String getDynObjTypeName() {
        // Names the dynamic-object type behind this wrapper; every property key used by the
        // accessors has to exist on that type for the get and set calls to work.
        return "wf_hitaskinst";
    }

    /**
     * The history row of a task that is created now: same id, copied from the task and its
     * execution.
     */
    public HistoricTaskInstanceEntityImpl(TaskEntity task, ExecutionEntity execution) {
        // Runs the no-argument constructor first so the setters below have a backing dynamicObject
        // to write to.
        this();
        // Reuses the task's id, so the history row and the live task are keyed by the same value.
        setId(task.getId());
        // With a null execution the process instance, process definition and execution ids are
        // simply left unset; the copy of the task's own fields still runs.
        if (execution != null) {
            setProcessInstanceId(execution.getProcessInstanceId());
            setProcessDefinitionId(execution.getProcessDefinitionId());
            setExecutionId(execution.getId());
        }
        // End time, both durations, delete reason, end type, delegation state, present assignee
        // and modify date are not copied here, so a new history row starts without them.
        setName(task.getName());
        // Only the description is rebuilt as a new LocaleString from the task's value; the other
        // localized fields are passed on as the task returns them.
        setDescription(new LocaleString(task.getDescription()));
        setOwner(task.getOwner());
        setFormKey(task.getFormKey());
        setPriority(task.getPriority());
        setDueDate(task.getDueDate());
        setTaskDefinitionKey(task.getTaskDefinitionKey());
        setCategory(task.getCategory());
        setDisplay(task.isDisplay());
        // The assignee is copied as a display name here and as assigneeId further down; both come
        // from the task at this moment, and later changes must update both to keep them in step.
        setAssignee(task.getAssignee());
        setParentTaskId(task.getParentTaskId());
        setClaimTime(task.getClaimTime());
        setStarterId(task.getStarterId());
        setSenderId(task.getSenderId());
        setEntityName(task.getEntityName());
        setSubject(task.getSubject());
        setBusinessKey(task.getBusinessKey());
        setAssigneeId(task.getAssigneeId());
        setOwnerId(task.getOwnerId());
        setEntityNumber(task.getEntityNumber());
        setYzjGroupId(task.getYzjGroupId());
        setProcessingPage(task.getProcessingPage());
        setProcessingMobilePage(task.getProcessingMobilePage());
        setStartName(task.getStartName());
        setStartNameFormat(task.getStartNameFormat());
        setSenderNameFormat(task.getSenderNameFormat());
        setExecutionType(task.getExecutionType());
        setSenderName(task.getSenderName());
        setHandleState(task.getHandleState());
        setMobileFormKey(task.getMobileFormKey());
        setBillNo(task.getBillNo());
        setSubactivityname(task.getSubactivityname());
        setSource(task.getSource());
        setParticipantName(task.getParticipantName());
        setValidateOperation(task.getValidateOperation());
        setGroupNumber(task.getGroupNumber());
        setBatchOp(task.getBatchOp());
        setBillType(task.getBillType());
        setBizTraceNo(task.getBizTraceNo());
        setOrgUnitId(task.getOrgUnitId());
        setOrgViewId(task.getOrgViewId());
        setProcessType(task.getProcessType());
        setControl(task.getControl());
        setBusinessDate(task.getBusinessDate());
        // The task's value reaches setBusinessNumber as a double, so the copy always stores a
        // BigDecimal; a zero becomes 0.0 rather than an empty field.
        setBusinessNumber(task.getBusinessNumber());
        setBusinessFormat(task.getBusinessFormat());
        setBusinessStr1(task.getBusinessStr1());
        setBusinessStr2(task.getBusinessStr2());
        // Stamped with the current time at construction, not taken from the task, so it records
        // when this history row was built.
        setCreateDate(new java.util.Date());
    }

    /**
     * A task read from the history.
     */
    @Override
    public boolean isFromHistory() {
        // Constant for every instance, whichever constructor built it, including rows copied from
        // a live task moments ago.
        return true;
    }

    /** The history keeps no suspension of its own: a task read from it is never frozen. */
    @Override
    public boolean isActive() {
        // Nothing is read from dynamicObject, so even a row whose process is suspended reports
        // itself active.
        return true;
    }

    /** The history keeps no suspension of its own. */
    @Override
    public String getSuspensionState() {
        // Returns the ACTIVE constant's code so this answer agrees with isActive; changing one
        // without the other would let the two disagree.
        return ManagementConstants.ACTIVE.getStateCode();
    }


    /**
     * Plain field access: the value is never written to dynamicObject, so a row rebuilt from
     * storage returns null here until setCurrentActInst is called.
     */
    public Long getCurrentActInst() {
        return currentActInst;
    }

    /**
     * Being transient, the value is also dropped when the object goes through Java serialization,
     * so it has to be set again on the receiving side.
     */
    public void setCurrentActInst(Long currentActInst) {
        this.currentActInst = currentActInst;
    }
}
