/*
 * Backs a configuration scheme with one wf_processdynamicconfig record, with every accessor
 * reading or writing a field of the inherited dynamicObject. Several property names differ from
 * their field keys, so lookups by key must use the stored names, such as processdefinitionid and
 * isdefault. The modify date is only read here, and getResourceId points the modify-log contract
 * at the scheme's JSON resource.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DynamicConfigSchemeEntityImpl extends AbstractEntity implements DynamicConfigSchemeEntity {

    public DynamicConfigSchemeEntityImpl() {
    }

    public DynamicConfigSchemeEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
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
    @SimplePropertyAttribute(name = "processdefinitionid")
    public Long getProcDefId() {
        // The field key is processdefinitionid, not procdefid as on condition rules. All four id
        // getters pass the raw long through normalizeId, so a missing id reads the same way for
        // each.
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("processdefinitionid", procDefId);
    }

    @Override
    @SimplePropertyAttribute(name = "parentschemeid")
    public Long getParentSchemeId() {
        return normalizeId(dynamicObject.getLong("parentschemeid"));
    }

    @Override
    public void setParentSchemeId(Long parentSchemeId) {
        dynamicObject.set("parentschemeid", parentSchemeId);
    }

    @Override
    @SimplePropertyAttribute(name = "jsonresourceid")
    public Long getJsonResourceId() {
        return normalizeId(dynamicObject.getLong("jsonresourceid"));
    }

    @Override
    public void setJsonResourceId(Long jsonResourceId) {
        dynamicObject.set("jsonresourceid", jsonResourceId);
    }

    @Override
    @SimplePropertyAttribute(name = "conditionid")
    public Long getConditionId() {
        // Only the condition's id is stored and returned; nothing here loads the condition itself.
        return normalizeId(dynamicObject.getLong("conditionid"));
    }

    @Override
    public void setConditionId(Long conditionId) {
        dynamicObject.set("conditionid", conditionId);
    }

    @Override
    @SimplePropertyAttribute(name = "isdefault")
    public boolean isAcquiescence() {
        // The default flag is the isdefault field, so a scheme reads as default only when that
        // field is true.
        return dynamicObject.getBoolean("isdefault");
    }

    @Override
    public void setAcquiescence(boolean acquiescence) {
        dynamicObject.set("isdefault", acquiescence);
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
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    @SimplePropertyAttribute(name = "conditiontext")
    public ILocaleString getConditionText() {
        return dynamicObject.getLocaleString("conditiontext");
    }

    @Override
    public void setConditionText(ILocaleString conditionText) {
        dynamicObject.set("conditiontext", conditionText);
    }

    @Override
    @SimplePropertyAttribute(name = "modifydate")
    public Date getModifyDate() {
        // There is no setter because the manager overwrites this with the clock time on each
        // insert and update. A value set by hand on the dynamic object is replaced at the next
        // write.
        return dynamicObject.getDate("modifydate");
    }

    @Override
    public String getDynObjTypeName() {
        // This is the same name the manager uses as its entity name.
        return "wf_processdynamicconfig";
    }

    /**
     * A scheme's model lives in its JSON resource.
     */
    @Override
    public Long getResourceId() {
        // Returns the normalized JSON resource id as the resource the modify-log contract refers
        // to.
        return getJsonResourceId();
    }
}
