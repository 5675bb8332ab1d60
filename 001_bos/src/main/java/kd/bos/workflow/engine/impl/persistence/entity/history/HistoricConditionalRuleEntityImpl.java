/*
 * Keeps one conditional rule version in a wrapped DynamicObject, with no other state. Getters read
 * a lower-case key and setters write the same key. Long ids are read through normalizeId,
 * localized texts come as ILocaleString through getLocaleString, and dates come through getDate.
 * The DynamicObject constructor wraps a loaded row, and the no-argument one is for a new version.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricConditionalRuleEntityImpl extends AbstractEntity implements HistoricConditionalRuleEntity {

    public HistoricConditionalRuleEntityImpl() {
    }

    /**
     * Wraps a loaded row; the accessors then work on the inherited dynamicObject field.
     */
    public HistoricConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The annotation name must equal the key in both accessors; otherwise the setter and the
     * getter touch different properties.
     */
    @Override
    @SimplePropertyAttribute(name = "procdefid")
    public Long getProcDefId() {
        return normalizeId(dynamicObject.getLong("procdefid"));
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("procdefid", procDefId);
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

    /**
     * Read with getLocaleString, so the value is an ILocaleString rather than a String;
     * setShowText stores the ILocaleString it receives under the same key.
     */
    @Override
    @SimplePropertyAttribute(name = "showtext")
    public ILocaleString getShowText() {
        return dynamicObject.getLocaleString("showtext");
    }

    @Override
    public void setShowText(ILocaleString showText) {
        dynamicObject.set("showtext", showText);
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

    /**
     * validtime and invalidtime are separate keys. Nothing here checks that the first comes before
     * the second or that either one is set.
     */
    @Override
    @SimplePropertyAttribute(name = "validtime")
    public Date getValidTime() {
        return dynamicObject.getDate("validtime");
    }

    @Override
    public void setValidTime(Date validTime) {
        dynamicObject.set("validtime", validTime);
    }

    @Override
    @SimplePropertyAttribute(name = "invalidtime")
    public Date getInvalidTime() {
        return dynamicObject.getDate("invalidtime");
    }

    @Override
    public void setInvalidTime(Date invalidTime) {
        dynamicObject.set("invalidtime", invalidTime);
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

    /**
     * The plugin is kept as a plain String, and nothing in this class checks its form.
     */
    @Override
    @SimplePropertyAttribute(name = "plugin")
    public String getPlugin() {
        return dynamicObject.getString("plugin");
    }

    @Override
    public void setPlugin(String plugin) {
        dynamicObject.set("plugin", plugin);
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

    /**
     * Read through normalizeId like the other Long ids; the setter stores whatever Long it gets,
     * null included.
     */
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
    @SimplePropertyAttribute(name = "modifydate")
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifydate", modifyDate);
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

    /**
     * Names the dynamic object type that must hold every key used above.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_hiconditionalrulemodel";
    }
}
