/*
 * Backs a process start configuration with a DynamicObject, and each accessor reads or writes one
 * named property. Boolean setters pass through flag, so allowstart, enable and isallownextperson
 * are written as text. isAllowStart is the only one of these read back, and it accepts more than
 * one text form. Ids leave through normalizeId, and getDynObjTypeName binds the wrapper to
 * EntityNumberConstant.PROCESSCONFIG, the same name the manager uses as its entity name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * The yes/no columns of the table are text columns holding "1" or "0".
 */
public class ProcessConfigEntityImpl extends AbstractEntity implements ProcessConfigEntity {

    private static final long serialVersionUID = 1L;

    public ProcessConfigEntityImpl() {
    }

    public ProcessConfigEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "procdefid")
    public Long getProcDefId() {
        // Ids leave through normalizeId, while setters store the Long as given.
        return normalizeId(dynamicObject.getLong("procdefid"));
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("procdefid", procDefId);
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public void setAllowStart(boolean allowStart) {
        // Written as flag text, for example false becomes "0"; isAllowStart reads it back.
        dynamicObject.set("allowstart", flag(allowStart));
    }

    @Override
    public void setBatchNumber(String batchNumber) {
        dynamicObject.set("batchnumber", batchNumber);
    }

    @Override
    public void setBatchNumName(String batchNumName) {
        dynamicObject.set("batchnumname", batchNumName);
    }

    @Override
    @SimplePropertyAttribute(name = "startcondition")
    public String getStartCondition() {
        return dynamicObject.getString("startcondition");
    }

    @Override
    public void setStartCondition(String startCondition) {
        dynamicObject.set("startcondition", startCondition);
    }

    @Override
    @SimplePropertyAttribute(name = "condruleid")
    public Long getCondRuleId() {
        return normalizeId(dynamicObject.getLong("condruleid"));
    }

    @Override
    public void setCondRuleId(Long condRuleId) {
        dynamicObject.set("condruleid", condRuleId);
    }

    @Override
    public void setStartType(String startType) {
        dynamicObject.set("starttype", startType);
    }

    @Override
    public void setEventNumber(String eventNumber) {
        dynamicObject.set("eventnumber", eventNumber);
    }

    @Override
    public void setEnable(boolean enable) {
        // Enable and isallownextperson are also written as flag text, but this class never reads
        // them back.
        dynamicObject.set("enable", flag(enable));
    }

    @Override
    public void setAllowNextPerson(boolean allowNextPerson) {
        dynamicObject.set("isallownextperson", flag(allowNextPerson));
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
    @SimplePropertyAttribute(name = "modifydate")
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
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
    @SimplePropertyAttribute(name = "operation")
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    @SimplePropertyAttribute(name = "batchnumber")
    public String getBatchNumber() {
        return dynamicObject.getString("batchnumber");
    }

    @Override
    @SimplePropertyAttribute(name = "batchnumname")
    public String getBatchNumName() {
        return dynamicObject.getString("batchnumname");
    }

    @Override
    @SimplePropertyAttribute(name = "starttype")
    public String getStartType() {
        return dynamicObject.getString("starttype");
    }

    @Override
    @SimplePropertyAttribute(name = "eventnumber")
    public String getEventNumber() {
        return dynamicObject.getString("eventnumber");
    }

    @Override
    @SimplePropertyAttribute(name = "allowstart")
    public boolean isAllowStart() {
        String value = dynamicObject.getString("allowstart");
        // Accepts both encodings: "1" as flag writes it, and "true" in any letter case through
        // Boolean.parseBoolean. For example "1" and "TRUE" give true, while "0", "yes" and null
        // give false, because equals and parseBoolean both return false on null.
        return flag(true).equals(value) || Boolean.parseBoolean(value);
    }

    /**
     * The one place that maps true to "1" and false to "0". Every boolean setter and the
     * comparison in isAllowStart use it, so changing it changes both what is written and what is
     * recognized.
     */
    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    @Override
    public String getDynObjTypeName() {
        // Uses the same constant the manager returns as its entity name, so the wrapper and the
        // manager name the same entity.
        return EntityNumberConstant.PROCESSCONFIG;
    }
}
