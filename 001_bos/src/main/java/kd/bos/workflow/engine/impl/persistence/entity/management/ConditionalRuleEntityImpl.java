/*
 * Backs a condition rule with one wf_conditionalrule record. Each getter reads, and each setter
 * writes, the same field of the inherited dynamicObject, so the entity keeps no copy of its own.
 * The entry collection is the only field reshaped on the way out: it is wrapped row by row in
 * ConditionalEntityImpl. ConditionalRuleEntityManagerImpl selects these same field keys, so a
 * field added here must also be added to its select list to be loaded.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class ConditionalRuleEntityImpl extends BaseConditionalRuleEntity {

    public ConditionalRuleEntityImpl() {
    }

    public ConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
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
    @SimplePropertyAttribute(name = "plugin")
    public String getPlugin() {
        return dynamicObject.getString("plugin");
    }

    @Override
    public void setPlugin(String plugin) {
        dynamicObject.set("plugin", plugin);
    }

    @Override
    @SimplePropertyAttribute(name = "conditionrule")
    public String getConditionRule() {
        return dynamicObject.getString("conditionrule");
    }

    @Override
    public void setConditionRule(String conditionRule) {
        dynamicObject.set("conditionrule", conditionRule);
    }

    @Override
    @SimplePropertyAttribute(name = "entryentity")
    public List<ConditionalEntity> getEntryentity() {
        // Builds a fresh list on every call. Adding to or removing from the returned list changes
        // nothing stored, though each wrapper still reads its live row; replace rows through
        // setEntryentity.
        DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("entryentity");
        // A missing collection gives null rather than an empty list, so callers must check for it;
        // an empty collection gives an empty list.
        if (rows == null) {
            return null;
        }
        List<ConditionalEntity> entries = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            entries.add(new ConditionalEntityImpl(row));
        }
        return entries;
    }

    @Override
    public void setEntryentity(DynamicObjectCollection entryentity) {
        dynamicObject.set("entryentity", entryentity);
    }

    @Override
    @SimplePropertyAttribute(name = "procdefid")
    public Long getProcdefid() {
        // The raw long passes through the inherited normalizeId before it is returned.
        return normalizeId(dynamicObject.getLong("procdefid"));
    }

    @Override
    public void setProcdefid(Long procdefid) {
        dynamicObject.set("procdefid", procdefid);
    }

    @Override
    @SimplePropertyAttribute(name = "elementid")
    public String getElementid() {
        return dynamicObject.getString("elementid");
    }

    @Override
    public void setElementid(String elementid) {
        dynamicObject.set("elementid", elementid);
    }

    @Override
    @SimplePropertyAttribute(name = "showtext")
    public ILocaleString getShowtext() {
        return dynamicObject.getLocaleString("showtext");
    }

    @Override
    public void setShowtext(ILocaleString showtext) {
        dynamicObject.set("showtext", showtext);
    }

    /** Left out of the rule's JSON (the model keeps the rule by its properties). */
    @Override
    @JSONField(serialize = false)
    public DynamicObject getDynamicObject() {
        return super.getDynamicObject();
    }

    @Override
    public String getDynObjTypeName() {
        // This is the same name the manager returns as its entity name.
        return "wf_conditionalrule";
    }
}
