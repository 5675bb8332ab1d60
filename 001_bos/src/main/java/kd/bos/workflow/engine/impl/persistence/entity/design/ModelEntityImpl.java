/*
 * Maps a process model onto a DynamicObject of type wf_model, one property per field. Getters
 * whose property can hold either a loaded reference or a raw value (category and bill form) turn
 * both into a string id. The designer accessors getResourceId, setResourceId and getEntityId
 * delegate to the BPMN XML id and the bill form id. Convenience overloads turn plain strings and
 * Long ids into the stored form before they delegate to the main setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ModelEntityImpl extends AbstractEntity implements ModelEntity {

    public ModelEntityImpl() {
    }

    public ModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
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
    public void setDescription(String description) {
        // A null description is stored as null instead of being wrapped. Any other string becomes
        // a LocaleString, so getDescription always reads back a localized value.
        dynamicObject.set("description", description == null ? null : new LocaleString(description));
    }

    /**
     * Overload that is not declared in ModelEntity and stores the given localized text unchanged.
     */
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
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
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    /** The category (a reference to wf_processcagetory, read either as its object or its id). */
    @Override
    @SimplePropertyAttribute(name = "categoryid")
    public String getCategory() {
        // Reading the raw property first shows whether the reference is loaded. A DynamicObject
        // whose primary key is 123 yields "123", and a plain stored id is returned through
        // getString.
        Object category = dynamicObject.get("categoryid");
        return category instanceof DynamicObject ? String.valueOf(((DynamicObject) category).getPkValue())
                : dynamicObject.getString("categoryid");
    }

    @Override
    public void setCategory(String category) {
        // Stores the string as given, so either the category id or a value readable by getString
        // ends up in categoryid.
        dynamicObject.set("categoryid", category);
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
    @SimplePropertyAttribute(name = "entrabill")
    public String getEntraBill() {
        return dynamicObject.getString("entrabill");
    }

    @Override
    public void setEntraBill(String entraBill) {
        dynamicObject.set("entrabill", entraBill);
    }

    /** The bill's form (a reference to bos_formmeta, read either as its object or its id). */
    @Override
    @SimplePropertyAttribute(name = "entrabillid")
    public String getEntraBillId() {
        Object bill = dynamicObject.get("entrabillid");
        // Same two-way read as getCategory: a loaded form reference gives its primary key as a
        // string, otherwise the stored value is read as a string.
        return bill instanceof DynamicObject ? String.valueOf(((DynamicObject) bill).getPkValue())
                : dynamicObject.getString("entrabillid");
    }

    @Override
    public void setEntraBillId(String entraBillId) {
        dynamicObject.set("entrabillid", entraBillId);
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
    @SimplePropertyAttribute(name = "applicationid")
    public String getApplicationId() {
        return dynamicObject.getString("applicationid");
    }

    @Override
    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationid", applicationId);
    }

    @Override
    @SimplePropertyAttribute(name = "orgunitid")
    public Long getOrgUnitId() {
        // The Long id getters in this class all pass the stored long through normalizeId, while
        // their setters store the Long unchanged.
        return normalizeId(dynamicObject.getLong("orgunitid"));
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgunitid", orgUnitId);
    }

    @Override
    @SimplePropertyAttribute(name = "deploymentid")
    public Long getDeploymentId() {
        return normalizeId(dynamicObject.getLong("deploymentid"));
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
    }

    @Override
    @SimplePropertyAttribute(name = "bpmnxmlid")
    public Long getBPMNXMLID() {
        // This value is what getResourceId returns, so the designer's resource and the BPMN XML id
        // are one field.
        return normalizeId(dynamicObject.getLong("bpmnxmlid"));
    }

    @Override
    public void setBPMNXMLID(Long bPMNXMLID) {
        dynamicObject.set("bpmnxmlid", bPMNXMLID);
    }

    @Override
    @SimplePropertyAttribute(name = "publish")
    public boolean isPublish() {
        return dynamicObject.getBoolean("publish");
    }

    @Override
    public void setPublish(boolean publish) {
        // Stores the primitive flag; no other field changes when a model is published.
        dynamicObject.set("publish", publish);
    }

    @Override
    @SimplePropertyAttribute(name = "discard")
    public boolean isDiscard() {
        // Read-only here: this class has no setter for discard.
        return dynamicObject.getBoolean("discard");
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
    public String getDynObjTypeName() {
        return "wf_model";
    }

    @Override
    public void setName(String name) {
        // Wraps the text in a LocaleString and goes through setName(ILocaleString), so both
        // overloads write the same property.
        setName(new LocaleString(name));
    }

    @Override
    public Long getResourceId() {
        // A model's designer resource is its BPMN XML; changing this mapping would also change
        // what setResourceId writes.
        return getBPMNXMLID();
    }

    @Override
    public void setResourceId(Long resourceId) {
        setBPMNXMLID(resourceId);
    }

    @Override
    public String getEntityId() {
        // The owning entity of a model is its bill form id, read the same two-way way as
        // getEntraBillId.
        return getEntraBillId();
    }

    @Override
    public void setCreateDate(Date createDate) {
        // Written by ModelEntityManagerImpl.stampDates when the object has no create date yet.
        dynamicObject.set("createdate", createDate);
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifydate", modifyDate);
    }

    @Override
    public void setCategory(Long categoryId) {
        // The null check keeps a null id as null: passed straight to String.valueOf, a null Long
        // would become the text "null" and be stored in categoryid.
        setCategory(categoryId == null ? null : String.valueOf(categoryId));
    }
}
