/*
 * Backs dead-letter jobs, or any job type sharing these fields, with a DynamicObject and reports
 * its entity type from that object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class DeadLetterJobEntityImpl extends AbstractJobEntityImpl implements DeadLetterJobEntity {

    public DeadLetterJobEntityImpl() {
    }

    public DeadLetterJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * A job row of the given entity type (the same fields stand in several job tables).
     */
    public DeadLetterJobEntityImpl(String dynObjTypeName) {
        // Builds a fresh empty row of the named type, so this instance stores into that type's
        // fields.
        super(new DynamicObject(new DynamicObjectType(dynObjTypeName)));
    }

    @Override
    public String getDynObjTypeName() {
        // Reports the backing object's own type, so instances built for another job table say so.
        // With no object or no type name it falls back to the dead-letter entity, as happens for
        // an instance from the no-argument constructor when the base class leaves the object null.
        String typeName = dynamicObject == null ? null : dynamicObject.getDynamicObjectType().getName();
        return typeName == null ? "wf_deadletterjob" : typeName;
    }

    @Override
    public void setExceptionStackMessage(String exceptionStackMessage) {
        dynamicObject.set("exceptionstackmsg", exceptionStackMessage);
    }

    @Override
    @SimplePropertyAttribute(name = "errorcode")
    public String getErrorCode() {
        return dynamicObject.getString("errorcode");
    }

    @Override
    public void setErrorCode(String errorCode) {
        dynamicObject.set("errorcode", errorCode);
    }

    @Override
    @SimplePropertyAttribute(name = "exceptionstackmsg")
    public String getExceptionStackMessage() {
        return dynamicObject.getString("exceptionstackmsg");
    }

    @Override
    @SimplePropertyAttribute(name = "errortype")
    public String getErrorType() {
        return dynamicObject.getString("errortype");
    }
}
