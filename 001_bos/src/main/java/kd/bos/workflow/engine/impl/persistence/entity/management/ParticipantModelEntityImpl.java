/*
 * Keeps one participant row of an approval node as a view over a wrapped DynamicObject: its type,
 * value, role, organisation and relation settings, its condition, and its collaboration
 * parameters. Plain fields map one to one onto lowercase keys. The condition is read back either
 * from JSON text or from a nested object, but it is always written in object form. Collaboration
 * parameters are written from a JSON list into the row's entry collection and read back as one
 * CollaborationParam per entry row.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

public class ParticipantModelEntityImpl extends AbstractEntity implements ParticipantModelEntity {

    public ParticipantModelEntityImpl() {
    }

    public ParticipantModelEntityImpl(DynamicObject dynamicObject) {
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
    @SimplePropertyAttribute(name = "value")
    public String getValue() {
        return dynamicObject.getString("value");
    }

    @Override
    public void setValue(String value) {
        dynamicObject.set("value", value);
    }

    @Override
    @SimplePropertyAttribute(name = "showvalue")
    public String getShowValue() {
        return dynamicObject.getString("showvalue");
    }

    @Override
    public void setShowValue(String showValue) {
        dynamicObject.set("showvalue", showValue);
    }

    @Override
    @SimplePropertyAttribute(name = "roleid")
    public Long getRoleId() {
        // Id fields go through normalizeId on the way out; the string fields below come back
        // exactly as stored.
        return normalizeId(dynamicObject.getLong("roleid"));
    }

    @Override
    public void setRoleId(Long roleId) {
        dynamicObject.set("roleid", roleId);
    }

    @Override
    @SimplePropertyAttribute(name = "orgunitid")
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgunitid"));
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgunitid", orgUnitId);
    }

    @Override
    @SimplePropertyAttribute(name = "reporttype")
    public String getReportType() {
        return dynamicObject.getString("reporttype");
    }

    @Override
    public void setReportType(String reportType) {
        dynamicObject.set("reporttype", reportType);
    }

    @Override
    @SimplePropertyAttribute(name = "referenceperson")
    public String getReferencePerson() {
        return dynamicObject.getString("referenceperson");
    }

    @Override
    public void setReferencePerson(String referencePerson) {
        dynamicObject.set("referenceperson", referencePerson);
    }

    @Override
    @SimplePropertyAttribute(name = "personrelation")
    public String getPersonRelation() {
        return dynamicObject.getString("personrelation");
    }

    @Override
    public void setPersonRelation(String personRelation) {
        dynamicObject.set("personrelation", personRelation);
    }

    @Override
    @SimplePropertyAttribute(name = "referenceorg")
    public String getReferenceOrg() {
        return dynamicObject.getString("referenceorg");
    }

    @Override
    public void setReferenceOrg(String referenceOrg) {
        dynamicObject.set("referenceorg", referenceOrg);
    }

    @Override
    @SimplePropertyAttribute(name = "orgrelation")
    public String getOrgRelation() {
        return dynamicObject.getString("orgrelation");
    }

    @Override
    public void setOrgRelation(String orgRelation) {
        dynamicObject.set("orgrelation", orgRelation);
    }

    @Override
    @SimplePropertyAttribute(name = "businessorgfield")
    public String getBusinessOrgField() {
        return dynamicObject.getString("businessorgfield");
    }

    @Override
    public void setBusinessOrgField(String businessOrgField) {
        dynamicObject.set("businessorgfield", businessOrgField);
    }

    @Override
    @SimplePropertyAttribute(name = "dimensionfield")
    public String getDimensionField() {
        return dynamicObject.getString("dimensionfield");
    }

    @Override
    public void setDimensionField(String dimensionField) {
        dynamicObject.set("dimensionfield", dimensionField);
    }

    @Override
    @SimplePropertyAttribute(name = "defaultcondition")
    public Boolean getDefaultCondition() {
        // Read through getBoolean. In the test models, the fallback participant row is the one
        // marked with defaultCondition true.
        return dynamicObject.getBoolean("defaultcondition");
    }

    @Override
    public void setDefaultCondition(Boolean defaultCondition) {
        dynamicObject.set("defaultcondition", defaultCondition);
    }

    @Override
    @SimplePropertyAttribute(name = "condrule")
    public ConditionalRuleEntity getCondrule() {
        // a rule picked from the management center is kept as its JSON text (the participant panel's conditionalRuleToJson)
        if (dynamicObject.get("condrule") instanceof String) {
            return ConditionalRuleConvertUtil.jsonToConditionalRuleModel(dynamicObject.getString("condrule"));
        }
        // Otherwise the field is read as a nested object: null gives null, and any other row is
        // wrapped in a ConditionalRuleEntityImpl.
        DynamicObject condrule = dynamicObject.getDynamicObject("condrule");
        return condrule == null ? null : new ConditionalRuleEntityImpl(condrule);
    }

    @Override
    public void setCondrule(ConditionalRuleEntity condrule) {
        // Always stores the rule's DynamicObject, never JSON text. A rule that was read from text
        // and is set back is kept in object form from then on, so the getter takes the object
        // branch afterwards.
        dynamicObject.set("condrule", condrule == null ? null : condrule.getDynamicObject());
    }

    @Override
    @SimplePropertyAttribute(name = "conditionexpression")
    public String getConditionExpression() {
        return dynamicObject.getString("conditionexpression");
    }

    @Override
    public void setConditionExpression(String conditionExpression) {
        dynamicObject.set("conditionexpression", conditionExpression);
    }

    @Override
    @SimplePropertyAttribute(name = "collaborationparams")
    public List<CollaborationParam> getCollaborationParams() {
        // Builds a new list on every call, with one CollaborationParam per entry row; an empty
        // collection gives an empty list.
        List<CollaborationParam> params = new ArrayList<>();
        for (DynamicObject row : dynamicObject.getDynamicObjectCollection("collaborationparams")) {
            params.add(new CollaborationParam(row));
        }
        return params;
    }

    @Override
    public void setCollaborationParams(String collaborationParams) {
        // the text is the JSON list the participant panel builds: one row of the collection per object, as the getter reads it
        DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("collaborationparams");
        // Clears the collection first so each call replaces the earlier parameters instead of
        // adding to them; a null argument therefore leaves the collection empty.
        rows.clear();
        if (collaborationParams != null) {
            // Each element must be a JSON object, because it is cast to Map. Its keys are
            // lower-cased before being set, so paramType lands in the row as paramtype and
            // valueExpression as valueexpression.
            for (Object param : JSON.parseArray(collaborationParams)) {
                DynamicObject row = rows.addNew();
                ((Map<?, ?>) param).forEach((key, value) -> row.set(key.toString().toLowerCase(), value));
            }
        }
        dynamicObject.set("collaborationparams", rows);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_participantmodel";
    }

    @Override
    public ParticipantModelEntityImpl clone() {
        // Delegates to the inherited clone; a CloneNotSupportedException is turned into an
        // unchecked IllegalStateException, so callers need no try block.
        try {
            return (ParticipantModelEntityImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

}
