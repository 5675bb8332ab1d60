/*
 * Keeps the history row of one process instance as a thin view over a wrapped DynamicObject. Each
 * getter reads one lowercase field and each setter writes that same field, so the wrapped object
 * is the only state. Long id and millisecond fields are read through normalizeId, while strings,
 * dates and locale strings come back exactly as stored. A row is either wrapped from existing data
 * or built from a running ExecutionEntity at start. That constructor copies the instance's keys
 * and leaves the end-of-life fields (end time, durations, end type, delete reason, modifier) unset
 * for whatever writes them later.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Every property lives under one key that appears in three places: the getter's
 * SimplePropertyAttribute name, the getter's read and the setter's write. Renaming a field means
 * changing all three, or reads and writes will go to different keys.
 */
public class HistoricProcessInstanceEntityImpl extends AbstractEntity implements HistoricProcessInstanceEntity {

    /**
     * Has an empty body; the execution-based constructor at the end of the class starts from it
     * through this() before it fills any field.
     */
    public HistoricProcessInstanceEntityImpl() {
    }

    /**
     * Wraps an existing row as it is: nothing is copied or checked, so the getters return whatever
     * that row already holds.
     */
    public HistoricProcessInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "processdefinitionid")
    public Long getProcessDefinitionId() {
        // Passes the stored Long through normalizeId, as every Long getter in this class does,
        // including the two duration fields. A change to normalizeId therefore changes how
        // durations read as well as how ids read.
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processdefinitionid", processDefinitionId);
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
    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinessKey() {
        // Stored and returned as given, with no trimming or null check; the tests find history
        // rows by this field alone, so it acts as the usual lookup key.
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @Override
    @SimplePropertyAttribute(name = "endtime")
    public Date getEndTime() {
        // Stays null while the instance runs, because the execution-based constructor never sets
        // it; the tests read null here as still running and any value as ended.
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    @Override
    @SimplePropertyAttribute(name = "durationinmillis")
    public Long getDurationInMillis() {
        return normalizeId(dynamicObject.getLong("durationinmillis"));
    }

    @Override
    public void setDurationInMillis(Long durationInMillis) {
        dynamicObject.set("durationinmillis", durationInMillis);
    }

    @Override
    @SimplePropertyAttribute(name = "startuserid")
    public Long getStartUserId() {
        return normalizeId(dynamicObject.getLong("startuserid"));
    }

    @Override
    public void setStartUserId(Long startUserId) {
        dynamicObject.set("startuserid", startUserId);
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
    @SimplePropertyAttribute(name = "billno")
    public String getBillNo() {
        return dynamicObject.getString("billno");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public String getEntitynumber() {
        return getEntityNumber();
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "startactivityid")
    public String getStartActivityId() {
        return dynamicObject.getString("startactivityid");
    }

    @Override
    public void setStartActivityId(String startActivityId) {
        dynamicObject.set("startactivityid", startActivityId);
    }

    @Override
    @SimplePropertyAttribute(name = "endactivityid")
    public String getEndActivityId() {
        return dynamicObject.getString("endactivityid");
    }

    @Override
    public void setEndActivityId(String endActivityId) {
        dynamicObject.set("endactivityid", endActivityId);
    }

    @Override
    @SimplePropertyAttribute(name = "superprocessinstanceid")
    public Long getSuperProcessInstanceId() {
        // Holds 0 for an instance that has no super execution, because that is what the
        // constructor writes; like every other Long field it goes through normalizeId on the way
        // out.
        return normalizeId(dynamicObject.getLong("superprocessinstanceid"));
    }

    @Override
    public void setSuperProcessInstanceId(Long superProcessInstanceId) {
        dynamicObject.set("superprocessinstanceid", superProcessInstanceId);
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
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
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
    @SimplePropertyAttribute(name = "modifydate")
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifydate", modifyDate);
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
    @SimplePropertyAttribute(name = "activityname")
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityname", activityName);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabillname")
    public ILocaleString getEntraBillName() {
        return dynamicObject.getLocaleString("entrabillname");
    }

    @Override
    public void setEntraBillName(ILocaleString entraBillName) {
        dynamicObject.set("entrabillname", entraBillName);
    }

    @Override
    @SimplePropertyAttribute(name = "mainorgid")
    public Long getMainOrgId() {
        return normalizeId(dynamicObject.getLong("mainorgid"));
    }

    @Override
    public void setMainOrgId(Long mainOrgId) {
        dynamicObject.set("mainorgid", mainOrgId);
    }

    @Override
    @SimplePropertyAttribute(name = "schemeid")
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeid"));
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set("schemeid", schemeId);
    }

    @Override
    @SimplePropertyAttribute(name = "testingplanid")
    public Long getTestingPlanId() {
        return normalizeId(dynamicObject.getLong("testingplanid"));
    }

    @Override
    public void setTestingPlanId(Long testingPlanId) {
        dynamicObject.set("testingplanid", testingPlanId);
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
    @SimplePropertyAttribute(name = "endtype")
    public String getEndType() {
        // Returned as the raw string code that was stored. No set of allowed values is enforced
        // here, and the execution-based constructor leaves it unset.
        return dynamicObject.getString("endtype");
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endtype", endType);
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
    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierid"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid", modifierId);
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
    @SimplePropertyAttribute(name = "biztraceno")
    public String getBizTraceNo() {
        return dynamicObject.getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("biztraceno", bizTraceNo);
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
    @SimplePropertyAttribute(name = "businessid")
    public String getBusinessId() {
        return dynamicObject.getString("businessid");
    }

    @Override
    public void setBusinessId(String businessId) {
        dynamicObject.set("businessid", businessId);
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
    @SimplePropertyAttribute(name = "orgviewid")
    public Long getOrgViewId() {
        return normalizeId(dynamicObject.getLong("orgviewid"));
    }

    @Override
    public void setOrgViewId(Long orgViewId) {
        dynamicObject.set("orgviewid", orgViewId);
    }

    @Override
    @SimplePropertyAttribute(name = "starusernameformat")
    public ILocaleString getStarUserNameFormat() {
        return dynamicObject.getLocaleString("starusernameformat");
    }

    @Override
    public void setStarUserNameFormat(ILocaleString starUserNameFormat) {
        dynamicObject.set("starusernameformat", starUserNameFormat);
    }

    @Override
    public String getDynObjTypeName() {
        // The same fixed type name for every instance of this class, whatever row it wraps.
        return "wf_hiprocinst";
    }

    /**
     * The history row of a process instance that starts now: it copies the instance's keys.
     */
    public HistoricProcessInstanceEntityImpl(ExecutionEntity processInstance) {
        this();
        // The history row shares the instance's id, so both are found by the same key.
        setId(processInstance.getId());
        // processinstanceid repeats the row id, so a filter on either field reaches the same
        // history row.
        setProcessInstanceId(processInstance.getId());
        setProcessDefinitionId(processInstance.getProcessDefinitionId());
        setBusinessKey(processInstance.getBusinessKey());
        setEntityNumber(processInstance.getEntityNumber());
        setStartUserId(processInstance.getStartUserId());
        // The start user's name is looked up once through WfUtils.findUserName and then stored. It
        // is a snapshot taken at this point and is not refreshed if the user's name changes later.
        setStartName(WfUtils.findUserName(processInstance.getStartUserId()));
        setStarUserNameFormat(processInstance.getStarUserNameFormat());
        setName(processInstance.getName());
        setMainOrgId(processInstance.getMainOrgId());
        // Copies whatever activity the instance stands on at the moment this row is built. It is
        // the start activity only if the row is made before the instance moves on.
        setStartActivityId(processInstance.getActivityId());
        // a top-level instance has 0 here, which the lookups by business key ask for; a called one the
        // process instance of the execution that calls it
        ExecutionEntity superExecution = processInstance.getSuperExecution();
        setSuperProcessInstanceId(superExecution == null ? Long.valueOf(0L) : superExecution.getProcessInstanceId());
        setBillNo(processInstance.getBillNo());
        setSubject(processInstance.getSubject());
        setEntraBillName(processInstance.getEntraBillName());
        setSchemeId(processInstance.getSchemeId());
        setBizTraceNo(processInstance.getBizTraceNo());
        setBillType(processInstance.getBillType());
        setProcessType(processInstance.getProcessType());
        setCreatorId(processInstance.getCreatorId());
        // The create date is the clock time at which this row is built, not a date taken from the
        // instance. End time, durations, end type, delete reason, modifier and modify date are all
        // left unset here.
        setCreateDate(new Date());
    }
}
