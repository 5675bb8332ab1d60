/*
 * Implements the shared job fields over a DynamicObject inherited from AbstractEntity: every
 * getter reads one named property of that object, every setter writes one, and the class keeps no
 * state of its own. Subclasses choose the entity type and add their own fields, so the same code
 * serves every job table whose type has these properties. Each getter carries a
 * SimplePropertyAttribute naming the same property as the string it reads. Id-valued getters pass
 * their raw Long through normalizeId from the base class, while plain numbers, flags, dates and
 * strings are returned as read.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public abstract class AbstractJobEntityImpl extends AbstractEntity implements AbstractJobEntity {

    /**
     * Leaves the backing object to the base class's no-argument constructor; subclasses that need
     * a row supply one through the other constructor.
     */
    protected AbstractJobEntityImpl() {
    }

    /**
     * Hands the caller's row to the base class, where the accessors below read and write it.
     */
    protected AbstractJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The attribute name and the string key in both getter and setter must stay the same; renaming
     * one without the others leaves the annotation naming a property this code never reads.
     */
    @Override
    @SimplePropertyAttribute(name = "jobtype")
    public String getJobType() {
        return dynamicObject.getString("jobtype");
    }

    @Override
    public void setJobType(String jobType) {
        // Writes under the same key the getter reads, so a value set here is seen by getJobType on
        // the same object right away.
        dynamicObject.set("jobtype", jobType);
    }

    @Override
    @SimplePropertyAttribute(name = "lockexpirationtime")
    public Date getLockExpirationTime() {
        return dynamicObject.getDate("lockexpirationtime");
    }

    @Override
    public void setLockExpirationTime(Date lockExpirationTime) {
        dynamicObject.set("lockexpirationtime", lockExpirationTime);
    }

    @Override
    @SimplePropertyAttribute(name = "exclusive")
    public boolean isExclusive() {
        // Read with getBoolean, so the accessor returns a primitive and a caller cannot tell an
        // unset flag from false through it.
        return dynamicObject.getBoolean("exclusive");
    }

    @Override
    public void setExclusive(boolean exclusive) {
        dynamicObject.set("exclusive", exclusive);
    }

    @Override
    @SimplePropertyAttribute(name = "lockownerid")
    public String getLockOwnerId() {
        return dynamicObject.getString("lockownerid");
    }

    @Override
    public void setLockOwnerId(String lockOwnerId) {
        dynamicObject.set("lockownerid", lockOwnerId);
    }

    @Override
    @SimplePropertyAttribute(name = "executionid")
    public Long getExecutionId() {
        // Id columns are read with getLong and then passed through normalizeId, the same step used
        // by every Long id getter in this class; duration, also read with getLong, skips it.
        return normalizeId(dynamicObject.getLong("executionid"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        // Setters store the given value without checks, so null or any id is written as passed.
        dynamicObject.set("executionid", executionId);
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
    @SimplePropertyAttribute(name = "retries")
    public int getRetries() {
        // getInt gives a primitive, so retries always reads as a number; nothing here lowers it,
        // and callers set each new count themselves.
        return dynamicObject.getInt("retries");
    }

    @Override
    public void setRetries(int retries) {
        dynamicObject.set("retries", retries);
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
    @SimplePropertyAttribute(name = "operation")
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    @SimplePropertyAttribute(name = "exceptionmessage")
    public String getExceptionMessage() {
        return dynamicObject.getString("exceptionmessage");
    }

    @Override
    public void setExceptionMessage(String exceptionMessage) {
        dynamicObject.set("exceptionmessage", exceptionMessage);
    }

    @Override
    @SimplePropertyAttribute(name = "duedate")
    public Date getDuedate() {
        // Due date and repeat are stored side by side and read independently; this class computes
        // no next due date from repeat.
        return dynamicObject.getDate("duedate");
    }

    @Override
    public void setDuedate(Date duedate) {
        dynamicObject.set("duedate", duedate);
    }

    @Override
    @SimplePropertyAttribute(name = "repeat")
    public String getRepeat() {
        return dynamicObject.getString("repeat");
    }

    @Override
    public void setRepeat(String repeat) {
        dynamicObject.set("repeat", repeat);
    }

    @Override
    @SimplePropertyAttribute(name = "jobhandlertype")
    public String getJobHandlerType() {
        return dynamicObject.getString("jobhandlertype");
    }

    @Override
    public void setJobHandlerType(String jobHandlerType) {
        dynamicObject.set("jobhandlertype", jobHandlerType);
    }

    @Override
    @SimplePropertyAttribute(name = "jobhandlerconfiguration")
    public String getJobHandlerConfiguration() {
        // The handler configuration is kept as an opaque string and is not parsed or checked here.
        return dynamicObject.getString("jobhandlerconfiguration");
    }

    @Override
    public void setJobHandlerConfiguration(String jobHandlerConfiguration) {
        dynamicObject.set("jobhandlerconfiguration", jobHandlerConfiguration);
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
    @SimplePropertyAttribute(name = "elementid")
    public String getElementId() {
        return dynamicObject.getString("elementid");
    }

    @Override
    public void setElementId(String elementId) {
        dynamicObject.set("elementid", elementId);
    }

    @Override
    @SimplePropertyAttribute(name = "srcjobid")
    public Long getSrcJobId() {
        // Source and root job ids are stored as plain numbers; the link to those jobs is neither
        // resolved nor checked here.
        return normalizeId(dynamicObject.getLong("srcjobid"));
    }

    @Override
    public void setSrcJobId(Long srcJobId) {
        dynamicObject.set("srcjobid", srcJobId);
    }

    @Override
    @SimplePropertyAttribute(name = "roottraceno")
    public String getRootTraceNo() {
        return dynamicObject.getString("roottraceno");
    }

    @Override
    public void setRootTraceNo(String rootTraceNo) {
        dynamicObject.set("roottraceno", rootTraceNo);
    }

    @Override
    @SimplePropertyAttribute(name = "executor")
    public String getExecutor() {
        return dynamicObject.getString("executor");
    }

    @Override
    public void setExecutor(String executor) {
        dynamicObject.set("executor", executor);
    }

    @Override
    @SimplePropertyAttribute(name = "success")
    public boolean isSuccess() {
        // Success is a primitive boolean kept apart from state; nothing here keeps the two
        // consistent.
        return dynamicObject.getBoolean("success");
    }

    @Override
    public void setSuccess(boolean success) {
        dynamicObject.set("success", success);
    }

    @Override
    @SimplePropertyAttribute(name = "endtime")
    public Date getEndTime() {
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        // End time, duration and success are set one by one, and no setter here derives one from
        // another, so a caller recording a finished run must set each.
        dynamicObject.set("endtime", endTime);
    }

    @Override
    @SimplePropertyAttribute(name = "duration")
    public long getDuration() {
        // Read as a raw long without normalizeId, so duration does not get the mapping that the id
        // getters apply.
        return dynamicObject.getLong("duration");
    }

    @Override
    public void setDuration(long duration) {
        dynamicObject.set("duration", duration);
    }

    @Override
    @SimplePropertyAttribute(name = "state")
    public String getState() {
        return dynamicObject.getString("state");
    }

    @Override
    public void setState(String state) {
        dynamicObject.set("state", state);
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
    @SimplePropertyAttribute(name = "processtype")
    public String getProcessType() {
        return dynamicObject.getString("processtype");
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processtype", processType);
    }

    @Override
    @SimplePropertyAttribute(name = "rootjobid")
    public Long getRootJobId() {
        return normalizeId(dynamicObject.getLong("rootjobid"));
    }

    @Override
    public void setRootJobId(Long rootJobId) {
        dynamicObject.set("rootjobid", rootJobId);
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
        // Org unit and org view ids are separate columns, each normalized on read and written as
        // given.
        return normalizeId(dynamicObject.getLong("orgunitid"));
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgunitid", orgUnitId);
    }

    @Override
    @SimplePropertyAttribute(name = "orgviewid")
    public Long getOrgViewId() {
        return normalizeId(dynamicObject.getLong("orgviewid"));
    }

    @Override
    public void setOrgViewId(Long orgViewId) {
        // Last of the shared fields; subclasses add their own keys on the same object, so a key
        // used here must not be reused for another meaning in a subclass.
        dynamicObject.set("orgviewid", orgViewId);
    }
}
