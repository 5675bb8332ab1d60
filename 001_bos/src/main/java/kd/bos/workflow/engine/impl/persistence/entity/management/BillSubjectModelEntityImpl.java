/*
 * Maps each BillSubjectModelEntity accessor onto one property of the backing DynamicObject, typed
 * wf_billsubjectmodel. Getters read the property on every call and setters write it in place, so
 * the entity keeps no state of its own. Localized texts go through getLocaleString, and the
 * creator and modifier ids go through normalizeId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillSubjectModelEntityImpl extends AbstractEntity implements BillSubjectModelEntity {

    public BillSubjectModelEntityImpl() {
    }

    public BillSubjectModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "billsubject")
    public ILocaleString getBillSubject() {
        // Read as an ILocaleString rather than a plain string, as are the other localized
        // properties below.
        return dynamicObject.getLocaleString("billsubject");
    }

    @Override
    public void setBillSubject(ILocaleString billSubject) {
        // Writes straight to the backing object with no check, so a null argument is handed to set
        // unchanged.
        dynamicObject.set("billsubject", billSubject);
    }

    @Override
    @SimplePropertyAttribute(name = "billsubjectname")
    public ILocaleString getBillSubjectName() {
        // The display name of billsubject, kept in its own property and not derived from the
        // subject.
        return dynamicObject.getLocaleString("billsubjectname");
    }

    @Override
    public void setBillSubjectName(ILocaleString billSubjectName) {
        dynamicObject.set("billsubjectname", billSubjectName);
    }

    @Override
    @SimplePropertyAttribute(name = "billsubjectmob")
    public ILocaleString getBillSubjectMob() {
        // The mobile counterpart of billsubject, stored separately, so the desktop and mobile
        // subjects can hold different text.
        return dynamicObject.getLocaleString("billsubjectmob");
    }

    @Override
    public void setBillSubjectMob(ILocaleString billSubjectMob) {
        dynamicObject.set("billsubjectmob", billSubjectMob);
    }

    @Override
    @SimplePropertyAttribute(name = "billsubjectmobname")
    public ILocaleString getBillSubjectMobName() {
        // Paired with billsubjectmob, just as billsubjectname pairs with billsubject.
        return dynamicObject.getLocaleString("billsubjectmobname");
    }

    @Override
    public void setBillSubjectMobName(ILocaleString billSubjectMobName) {
        dynamicObject.set("billsubjectmobname", billSubjectMobName);
    }

    @Override
    @SimplePropertyAttribute(name = "billname")
    public ILocaleString getBillName() {
        // A localized bill name, stored apart from billid and entitynumber.
        return dynamicObject.getLocaleString("billname");
    }

    @Override
    public void setBillName(ILocaleString billName) {
        dynamicObject.set("billname", billName);
    }

    @Override
    @SimplePropertyAttribute(name = "billid")
    public String getBillId() {
        // Kept as a string, not a Long, unlike creatorid and modifierid.
        return dynamicObject.getString("billid");
    }

    @Override
    public void setBillId(String billId) {
        dynamicObject.set("billid", billId);
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        // BillSubjectModelEntityManagerImpl filters on this property, so a lookup finds this model
        // under whatever value is stored here.
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "formkey")
    public String getFormKey() {
        // The PC form key; mobileformkey holds the mobile one.
        return dynamicObject.getString("formkey");
    }

    @Override
    public void setFormKey(String formKey) {
        dynamicObject.set("formkey", formKey);
    }

    @Override
    @SimplePropertyAttribute(name = "formkeyname")
    public ILocaleString getFormKeyName() {
        // The localized name that goes with formkey.
        return dynamicObject.getLocaleString("formkeyname");
    }

    @Override
    public void setFormKeyName(ILocaleString formKeyName) {
        dynamicObject.set("formkeyname", formKeyName);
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
    @SimplePropertyAttribute(name = "sample")
    public String getSample() {
        return dynamicObject.getString("sample");
    }

    @Override
    public void setSample(String sample) {
        dynamicObject.set("sample", sample);
    }

    @Override
    @SimplePropertyAttribute(name = "businessfieldmappinginfo")
    public String getBusinessFieldMappingInfo() {
        // Returned as the raw stored string, with any parsing left to callers.
        return dynamicObject.getString("businessfieldmappinginfo");
    }

    @Override
    public void setBusinessFieldMappingInfo(String businessFieldMappingInfo) {
        dynamicObject.set("businessfieldmappinginfo", businessFieldMappingInfo);
    }

    @Override
    @SimplePropertyAttribute(name = "referorganization")
    public String getReferOrganization() {
        return dynamicObject.getString("referorganization");
    }

    @Override
    public void setReferOrganization(String referOrganization) {
        dynamicObject.set("referorganization", referOrganization);
    }

    @Override
    @SimplePropertyAttribute(name = "pushstatusplugin")
    public String getPushStatusPlugin() {
        // Only the plugin's stored name is handled here; nothing in this class loads or runs it.
        return dynamicObject.getString("pushstatusplugin");
    }

    @Override
    public void setPushStatusPlugin(String pushStatusPlugin) {
        dynamicObject.set("pushstatusplugin", pushStatusPlugin);
    }

    @Override
    @SimplePropertyAttribute(name = "permissionsplugin")
    public String getPermissionsPlugin() {
        // Like pushstatusplugin, this is just a stored name string.
        return dynamicObject.getString("permissionsplugin");
    }

    @Override
    public void setPermissionsPlugin(String permissionsPlugin) {
        dynamicObject.set("permissionsplugin", permissionsPlugin);
    }

    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
        // The raw getLong value goes through normalizeId from AbstractEntity, so callers see its
        // normalised form rather than the stored number.
        return normalizeId(dynamicObject.getLong("creatorid"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        // Stored as given, without normalizeId, so if normalizeId changes a value, the getter does
        // not return exactly what was set.
        dynamicObject.set("creatorid", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
        // Takes the same normalizeId path as getCreatorId.
        return normalizeId(dynamicObject.getLong("modifierid"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid", modifierId);
    }

    @Override
    public String getDynObjTypeName() {
        // The same name that BillSubjectModelEntityManagerImpl returns as its entity name.
        return "wf_billsubjectmodel";
    }

    @Override
    public void setCreateDate(Date createDate) {
        // This class has no getter for createdate, and the manager's default field list does not
        // include it.
        dynamicObject.set("createdate", createDate);
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        // The same holds for modifydate: there is a setter only, and it is not in the default
        // field list.
        dynamicObject.set("modifydate", modifyDate);
    }

    @Override
    @SimplePropertyAttribute(name = "mainfield")
    public String getMainField() {
        // mainfield is not among the columns that BillSubjectModelEntityManagerImpl selects by
        // default.
        return dynamicObject.getString("mainfield");
    }

    @Override
    public void setMainField(String mainField) {
        dynamicObject.set("mainfield", mainField);
    }

    @Override
    @SimplePropertyAttribute(name = "mobileformkeyname")
    public ILocaleString getMobileFormKeyName() {
        // Like mainfield, this is missing from the manager's default field list, as are biztraceno
        // and biztracenodesc.
        return dynamicObject.getLocaleString("mobileformkeyname");
    }

    @Override
    public void setMobileFormKeyName(ILocaleString mobileFormKeyName) {
        dynamicObject.set("mobileformkeyname", mobileFormKeyName);
    }

    @Override
    @SimplePropertyAttribute(name = "biztraceno")
    public String getBizTraceNo() {
        // A plain string; its localized description is kept in biztracenodesc.
        return dynamicObject.getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("biztraceno", bizTraceNo);
    }

    @Override
    @SimplePropertyAttribute(name = "biztracenodesc")
    public ILocaleString getBizTraceNoDesc() {
        return dynamicObject.getLocaleString("biztracenodesc");
    }

    @Override
    public void setBizTraceNoDesc(ILocaleString bizTraceNoDesc) {
        dynamicObject.set("biztracenodesc", bizTraceNoDesc);
    }
}
