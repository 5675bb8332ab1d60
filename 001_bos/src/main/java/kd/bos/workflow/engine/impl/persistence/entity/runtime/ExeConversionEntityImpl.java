/*
 * Keeps a bill conversion record in a DynamicObject of type BPM_EXECONVERSION, with no state of
 * its own. Each accessor maps to one lowercase property, such as srcbusinesskey or tagexecutionid.
 * Getters carry a SimplePropertyAttribute naming the property they read; id getters pass through
 * normalizeId, while strings are read with getString. The conversion type can be written but not
 * read through this class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ExeConversionEntityImpl extends AbstractEntity implements ExeConversionEntity {

    private static final long serialVersionUID = 1L;

    public ExeConversionEntityImpl() {
    }

    public ExeConversionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "procinstid")
    public Long getProcessInstanceId() {
        // The process instance id is kept under procinstid, the same property that setProcInstId
        // writes and that the manager filters on.
        return normalizeId(dynamicObject.getLong("procinstid"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("procinstid", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "srcexecutionid")
    public Long getSrcExecutionId() {
        // Source side: the bill execution the conversion came from, as the manager records it.
        return normalizeId(dynamicObject.getLong("srcexecutionid"));
    }

    @Override
    public void setSrcExecutionId(Long srcExecutionId) {
        dynamicObject.set("srcexecutionid", srcExecutionId);
    }

    @Override
    @SimplePropertyAttribute(name = "srcentitynumber")
    public String getSrcEntityNumber() {
        return dynamicObject.getString("srcentitynumber");
    }

    @Override
    public void setSrcEntityNumber(String srcEntityNumber) {
        dynamicObject.set("srcentitynumber", srcEntityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "srcbusinesskey")
    public String getSrcBusinesskey() {
        return dynamicObject.getString("srcbusinesskey");
    }

    @Override
    public void setSrcBusinesskey(String srcBusinesskey) {
        dynamicObject.set("srcbusinesskey", srcBusinesskey);
    }

    @Override
    @SimplePropertyAttribute(name = "tagexecutionid")
    public Long getTagExecutionId() {
        // Target side: the execution of the converted bill. The manager's lookups match on the
        // target entity number and business key.
        return normalizeId(dynamicObject.getLong("tagexecutionid"));
    }

    @Override
    public void setTagExecutionId(Long tagExecutionId) {
        dynamicObject.set("tagexecutionid", tagExecutionId);
    }

    @Override
    @SimplePropertyAttribute(name = "tagentitynumber")
    public String getTagEntityNumber() {
        return dynamicObject.getString("tagentitynumber");
    }

    @Override
    public void setTagEntityNumber(String tagEntityNumber) {
        dynamicObject.set("tagentitynumber", tagEntityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "tagbusinesskey")
    public String getTagBusinesskey() {
        return dynamicObject.getString("tagbusinesskey");
    }

    @Override
    public void setTagBusinesskey(String tagBusinesskey) {
        dynamicObject.set("tagbusinesskey", tagBusinesskey);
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
    public void setConvertType(String convertType) {
        // Written when the manager records a conversion; the manager's select fields still load
        // converttype.
        dynamicObject.set("converttype", convertType);
    }

    @Override
    public String getDynObjTypeName() {
        // Same constant the manager uses as its entity name.
        return EntityNumberConstant.BPM_EXECONVERSION;
    }

    @Override
    public void setProcInstId(Long procInstId) {
        // Uses the same key as setProcessInstanceId, so whichever of the two is called last
        // decides the stored value.
        dynamicObject.set("procinstid", procInstId);
    }

}
