/*
 * Exposes one bill circulation relation record as typed properties. Every getter reads, and every
 * setter writes, one field of the wrapped dynamicObject, keyed by a BillCirculateRelationConstants
 * name, so the object keeps no state of its own beyond that record. Text fields pass through
 * unchanged, while id-valued getters send the raw long through normalizeId before returning it.
 * getDynObjTypeName ties the record to the BILLCIRCULATERELATION entity type, the same name
 * CirculateRelationEntityManagerImpl reports. That manager fills these setters in
 * recordCirculateRelationShip and then inserts the object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CirculateRelationEntityImpl extends AbstractEntity implements CirculateRelationEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Builds an entity without passing a record; which DynamicObject, if any, backs it is left to
     * AbstractEntity's no-argument constructor.
     */
    public CirculateRelationEntityImpl() {
    }

    /**
     * Wraps the given record; every accessor below then reads and writes through the dynamicObject
     * field that this hands to AbstractEntity.
     */
    public CirculateRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Returns the same constant as CirculateRelationEntityManagerImpl.getEntityName, so the
        // entity and its manager address one record type.
        return EntityNumberConstant.BILLCIRCULATERELATION;
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString(BillCirculateRelationConstants.ENTITYNUMBER);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set(BillCirculateRelationConstants.ENTITYNUMBER, entityNumber);
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString(BillCirculateRelationConstants.BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set(BillCirculateRelationConstants.BUSINESSKEY, businessKey);
    }

    @Override
    public String getSourceBillId() {
        // Holds the source business key taken from the first conversion record in
        // recordCirculateRelationShip; it stays unset when the bill has no source conversion.
        return dynamicObject.getString(BillCirculateRelationConstants.SOURCEID);
    }

    @Override
    public void setSourceBillId(String sourceBillId) {
        dynamicObject.set(BillCirculateRelationConstants.SOURCEID, sourceBillId);
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString(BillCirculateRelationConstants.BIZTRACENO);
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set(BillCirculateRelationConstants.BIZTRACENO, bizTraceNo);
    }

    @Override
    public Long getProcinstId() {
        // The id getters pass through normalizeId rather than returning getLong directly, while
        // the setters store the boxed Long as given, null included, so what is read back may be in
        // normalized form.
        return normalizeId(dynamicObject.getLong(BillCirculateRelationConstants.PROCINSTID));
    }

    @Override
    public void setProcinstId(Long procinstId) {
        dynamicObject.set(BillCirculateRelationConstants.PROCINSTID, procinstId);
    }

    @Override
    public Long getParentProcinstId() {
        return normalizeId(dynamicObject.getLong(BillCirculateRelationConstants.PARENTPROCINSTID));
    }

    @Override
    public void setParentProcinstId(Long parentProcinstId) {
        dynamicObject.set(BillCirculateRelationConstants.PARENTPROCINSTID, parentProcinstId);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong(BillCirculateRelationConstants.EXECUTIONID));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set(BillCirculateRelationConstants.EXECUTIONID, executionId);
    }

    @Override
    public Long getActInstId() {
        // Filled from the execution's current activity instance id when the relation is recorded.
        return normalizeId(dynamicObject.getLong(BillCirculateRelationConstants.ACTINSTID));
    }

    @Override
    public void setActInstId(Long actInstId) {
        dynamicObject.set(BillCirculateRelationConstants.ACTINSTID, actInstId);
    }

    @Override
    public String getActivityId() {
        // Set from the flow element's id, and left unset when recordCirculateRelationShip gets a
        // null element.
        return dynamicObject.getString(BillCirculateRelationConstants.ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set(BillCirculateRelationConstants.ACTIVITYID, activityId);
    }

    @Override
    public Long getBizEventId() {
        return normalizeId(dynamicObject.getLong(BillCirculateRelationConstants.BIZEVENTID));
    }

    @Override
    public void setBizEventId(Long bizEventId) {
        dynamicObject.set(BillCirculateRelationConstants.BIZEVENTID, bizEventId);
    }

    @Override
    public ILocaleString getBizTraceDesc() {
        // Read as an ILocaleString rather than a plain String, unlike the other text fields of
        // this record.
        return dynamicObject.getLocaleString(BillCirculateRelationConstants.BIZTRACEDESC);
    }

    @Override
    public void setBizTraceDesc(ILocaleString bizTraceDesc) {
        dynamicObject.set(BillCirculateRelationConstants.BIZTRACEDESC, bizTraceDesc);
    }

    @Override
    public String getActivityType() {
        // Set from the flow element's type together with the activity id, so both are present or
        // both are absent.
        return dynamicObject.getString(BillCirculateRelationConstants.ACTIVITYTYPE);
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set(BillCirculateRelationConstants.ACTIVITYTYPE, activityType);
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString(BillCirculateRelationConstants.BILLNO);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set(BillCirculateRelationConstants.BILLNO, billNo);
    }

    @Override
    public String getStatus() {
        // A newly recorded relation always starts with STATUS_UNDERWAY.
        return dynamicObject.getString(BillCirculateRelationConstants.STATUS);
    }

    @Override
    public void setStatus(String status) {
        dynamicObject.set(BillCirculateRelationConstants.STATUS, status);
    }

    @Override
    public String getType() {
        // recordCirculateRelationShip always writes TYPE_BIZFLOW here.
        return dynamicObject.getString(BillCirculateRelationConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set(BillCirculateRelationConstants.TYPE, type);
    }

    @Override
    public Long getCreatorId() {
        // At creation the creator and the modifier are both the current user from
        // WfUtils.getCurrentUser.
        return normalizeId(dynamicObject.getLong(BillCirculateRelationConstants.CREATORID));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set(BillCirculateRelationConstants.CREATORID, creatorId);
    }

    @Override
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong(BillCirculateRelationConstants.MODIFIERID));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set(BillCirculateRelationConstants.MODIFIERID, modifierId);
    }

    @Override
    public String getProcIdentifier() {
        return dynamicObject.getString(BillCirculateRelationConstants.PROCIDENTIFIER);
    }

    @Override
    public void setProcIdentifier(String procIdentifier) {
        dynamicObject.set(BillCirculateRelationConstants.PROCIDENTIFIER, procIdentifier);
    }

    @Override
    public String getBizIdentifier() {
        return dynamicObject.getString(BillCirculateRelationConstants.BIZIDENTIFIER);
    }

    @Override
    public void setBizIdentifier(String bizIdentifier) {
        dynamicObject.set(BillCirculateRelationConstants.BIZIDENTIFIER, bizIdentifier);
    }
}
