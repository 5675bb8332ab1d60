/*
 * Stores each field of a condition rule evaluation in a wrapped DynamicObject under a lower-case
 * key. Every getter reads that key and every setter writes it, so the entity holds no state of its
 * own. The no-argument constructor is for a new row, and the DynamicObject constructor wraps one
 * already loaded. getDynObjTypeName names the dynamic object type these keys belong to. Long
 * fields are read with getLong and returned through normalizeId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricConditionRuleInstanceEntityImpl extends AbstractEntity implements HistoricConditionRuleInstanceEntity {

    public HistoricConditionRuleInstanceEntityImpl() {
    }

    /**
     * Hands a loaded object to AbstractEntity; every accessor below then reads and writes the
     * inherited dynamicObject field.
     */
    public HistoricConditionRuleInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The annotation name and the key used by both the getter and the setter must be the same
     * string. If they drift apart, the setter writes one property while the getter and the
     * annotation name another.
     */
    @Override
    @SimplePropertyAttribute(name = "processdefinitionid")
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    /**
     * Setters store the Long exactly as given, null included; normalizeId is applied only on the
     * reading side.
     */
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
    @SimplePropertyAttribute(name = "executionid")
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionid"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionid", executionId);
    }

    /**
     * String fields are returned as stored, with no normalizeId step and no trimming.
     */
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
    @SimplePropertyAttribute(name = "activityinstid")
    public Long getActivityInstId() {
        return normalizeId(dynamicObject.getLong("activityinstid"));
    }

    @Override
    public void setActivityInstId(Long activityInstId) {
        dynamicObject.set("activityinstid", activityInstId);
    }

    @Override
    @SimplePropertyAttribute(name = "conditionalruleid")
    public Long getConditionalRuleId() {
        return normalizeId(dynamicObject.getLong("conditionalruleid"));
    }

    @Override
    public void setConditionalRuleId(Long conditionalRuleId) {
        dynamicObject.set("conditionalruleid", conditionalRuleId);
    }

    @Override
    @SimplePropertyAttribute(name = "version")
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    @SimplePropertyAttribute(name = "endtime")
    public Date getEndTime() {
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    /**
     * The duration goes through normalizeId just as the id fields do, so it reads back in the same
     * form as they do.
     */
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
    @SimplePropertyAttribute(name = "expression")
    public String getExpression() {
        return dynamicObject.getString("expression");
    }

    @Override
    public void setExpression(String expression) {
        dynamicObject.set("expression", expression);
    }

    @Override
    @SimplePropertyAttribute(name = "logmsg")
    public String getLogMsg() {
        return dynamicObject.getString("logmsg");
    }

    @Override
    public void setLogMsg(String logMsg) {
        dynamicObject.set("logmsg", logMsg);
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
    @SimplePropertyAttribute(name = "key")
    public String getKey() {
        return dynamicObject.getString("key");
    }

    @Override
    public void setKey(String key) {
        dynamicObject.set("key", key);
    }

    /**
     * Names the dynamic object type that must hold every key used above; a key missing from that
     * type cannot be read or written here.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_hiconditioninst";
    }
}
