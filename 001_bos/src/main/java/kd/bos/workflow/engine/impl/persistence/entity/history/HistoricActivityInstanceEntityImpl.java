/*
 * Backs a historic activity instance with a dynamic object of type wf_hiactinst, mapping every
 * accessor to a lowercase property key. Each key here also appears in
 * HistoricActivityInstanceEntityManagerImpl.getSelectFields, so queries that pass that list fill
 * every getter; adding a property means adding it in both places. Id getters pass getLong through
 * normalizeId, while durations use getLong directly, step uses getInt and dates use getDate.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricActivityInstanceEntityImpl extends AbstractEntity implements HistoricActivityInstanceEntity {

    public HistoricActivityInstanceEntityImpl() {
    }

    public HistoricActivityInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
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
        // activityname is multi-language and read with getLocaleString; activityid is the plain
        // string key that the manager filters on.
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityname", activityName);
    }

    @Override
    @SimplePropertyAttribute(name = "activitytype")
    public String getActivityType() {
        return dynamicObject.getString("activitytype");
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set("activitytype", activityType);
    }

    @Override
    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        // processinstanceid is the column most manager queries filter on; as with the other ids,
        // the stored long goes through normalizeId before it is returned.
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
    @SimplePropertyAttribute(name = "executionid")
    public Long getExecutionId() {
        // executionid is matched by
        // findUnfinishedHistoricActivityInstancesByExecutionAndActivityId and
        // findLatestActivityByExecution, and also by findByProInstIdAndJoinFlag through its
        // activityInstanceId argument.
        return normalizeId(dynamicObject.getLong("executionid"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionid", executionId);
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
    @SimplePropertyAttribute(name = "taskid")
    public Long getTaskId() {
        // taskid ties the row to a task; the manager's task lookups sort by createdate descending,
        // so when several rows share a task id the newest is the one returned.
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskid", taskId);
    }

    @Override
    @SimplePropertyAttribute(name = "parenttaskid")
    public Long getParentTaskId() {
        // findActivityByYzjAuditParentTaskId searches parenttaskid together with
        // processinstanceid.
        return normalizeId(dynamicObject.getLong("parenttaskid"));
    }

    @Override
    public void setParentTaskId(Long parentTaskId) {
        dynamicObject.set("parenttaskid", parentTaskId);
    }

    @Override
    @SimplePropertyAttribute(name = "calledprocessinstanceid")
    public Long getCalledProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("calledprocessinstanceid"));
    }

    @Override
    public void setCalledProcessInstanceId(Long calledProcessInstanceId) {
        dynamicObject.set("calledprocessinstanceid", calledProcessInstanceId);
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
    @SimplePropertyAttribute(name = "assignee")
    public ILocaleString getAssignee() {
        // assignee holds a multi-language display value next to the numeric assigneeid; the two
        // are stored separately, so setting one leaves the other unchanged.
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    @SimplePropertyAttribute(name = "sourceelementid")
    public Long getSourceElementId() {
        // sourceelementid and targetelementid are looked up by findBySourceId and findByTargetId,
        // each returning the newest rows first.
        return normalizeId(dynamicObject.getLong("sourceelementid"));
    }

    @Override
    public void setSourceElementId(Long sourceElementId) {
        dynamicObject.set("sourceelementid", sourceElementId);
    }

    @Override
    @SimplePropertyAttribute(name = "targetelementid")
    public Long getTargetElementId() {
        return normalizeId(dynamicObject.getLong("targetelementid"));
    }

    @Override
    public void setTargetElementId(Long targetElementId) {
        dynamicObject.set("targetelementid", targetElementId);
    }

    @Override
    @SimplePropertyAttribute(name = "joinflag")
    public String getJoinFlag() {
        return dynamicObject.getString("joinflag");
    }

    @Override
    public void setJoinFlag(String joinFlag) {
        dynamicObject.set("joinflag", joinFlag);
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
    @SimplePropertyAttribute(name = "billno")
    public String getBillNo() {
        // billno is the column that findUnTargetBillTaskActInstance can exclude by a list of
        // numbers.
        return dynamicObject.getString("billno");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }

    @Override
    @SimplePropertyAttribute(name = "cycle")
    public String getCycle() {
        return dynamicObject.getString("cycle");
    }

    @Override
    public void setCycle(String cycle) {
        dynamicObject.set("cycle", cycle);
    }

    @Override
    @SimplePropertyAttribute(name = "step")
    public int getStep() {
        // step is a primitive int read with getInt, so callers always get an int and never null.
        return dynamicObject.getInt("step");
    }

    @Override
    public void setStep(int step) {
        dynamicObject.set("step", step);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        // createdate drives the manager's ordering: descending for latest-first lookups and
        // ascending in findByProcessInstanceId.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }

    @Override
    @SimplePropertyAttribute(name = "endtime")
    public Date getEndTime() {
        // A null endtime marks an unfinished activity; both findUnfinished queries filter on
        // endtime is null, so once it is set the row drops out of their results.
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    @Override
    @SimplePropertyAttribute(name = "durationinmillis")
    public long getDurationInMillis() {
        // Read with getLong directly, unlike the id getters that go through normalizeId; the
        // primitive return never yields null.
        return dynamicObject.getLong("durationinmillis");
    }

    @Override
    public void setDurationInMillis(long durationInMillis) {
        dynamicObject.set("durationinmillis", durationInMillis);
    }

    @Override
    @SimplePropertyAttribute(name = "realdurationinmillis")
    public long getRealDurationInMillis() {
        // Handled the same way as durationinmillis: a plain getLong with a primitive result.
        return dynamicObject.getLong("realdurationinmillis");
    }

    @Override
    public void setRealDurationInMillis(long realDurationInMillis) {
        dynamicObject.set("realdurationinmillis", realDurationInMillis);
    }

    @Override
    public String getDynObjTypeName() {
        // Must match the manager's getEntityName, which also returns wf_hiactinst.
        return "wf_hiactinst";
    }
}
