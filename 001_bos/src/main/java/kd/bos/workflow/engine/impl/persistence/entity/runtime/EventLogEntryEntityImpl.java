/*
 * Keeps an event-log entry in a DynamicObject of type wf_eventlogentry. Every getter reads, and
 * every setter writes, one named property of that object, and the class holds no state of its own.
 * Id properties pass through normalizeId on the way out and are written back as given. Strings are
 * read with getString, and the time stamp is read raw and cast to Date. The camelCase names here
 * are the actual keys used, so renaming a property means changing both its getter and its setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import java.util.Date;
import kd.bos.workflow.engine.EntityNumberConstant;

public class EventLogEntryEntityImpl extends AbstractEntity implements EventLogEntryEntity {

    public EventLogEntryEntityImpl() {
    }

    /**
     * Wraps an existing DynamicObject; every accessor below reads and writes that object directly.
     */
    public EventLogEntryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_eventlogentry";
    }

    private static final long serialVersionUID = 1L;

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public Long getProcessDefinitionId() {
        // Reads the raw long through normalizeId, as the other id getters do. The matching setter
        // stores the Long unchanged.
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public String getElementId() {
        return dynamicObject.getString("elementId");
    }

    @Override
    public void setElementId(String elementId) {
        dynamicObject.set("elementId", elementId);
    }

    @Override
    public Long getJobId() {
        return normalizeId(dynamicObject.getLong("jobId"));
    }

    @Override
    public void setJobId(Long jobId) {
        dynamicObject.set("jobId", jobId);
    }

    @Override
    public String getJobType() {
        return dynamicObject.getString("jobType");
    }

    @Override
    public void setJobType(String jobType) {
        dynamicObject.set("jobType", jobType);
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }

    @Override
    public Date getTimeStamp() {
        // Reads the value raw and casts it. A property holding something other than a Date fails
        // here with ClassCastException, while null passes the cast.
        return (Date) dynamicObject.get("timeStamp");
    }

    @Override
    public void setTimeStamp(Date timeStamp) {
        dynamicObject.set("timeStamp", timeStamp);
    }

    @Override
    public String getData() {
        // Free-form text of the entry, read and written as a plain string with no parsing here.
        return dynamicObject.getString("data");
    }

    @Override
    public void setData(String data) {
        dynamicObject.set("data", data);
    }

}
