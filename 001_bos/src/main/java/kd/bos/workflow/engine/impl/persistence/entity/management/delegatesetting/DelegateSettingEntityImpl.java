/*
 * Maps every DelegateSettingEntity accessor onto one key of the inherited dynamicObject of type
 * wf_delegatesetting, and each getter's SimplePropertyAttribute names the same key. Long ids are
 * read through normalizeId, booleans through getBoolean, dates through getDate and localized texts
 * through getLocaleString. Setters store the value as passed, with no checks.
 * HistoricDelegateSettingEntityImpl uses the same keys, plus delegateid.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DelegateSettingEntityImpl extends AbstractEntity implements DelegateSettingEntity {

    public DelegateSettingEntityImpl() {
    }

    public DelegateSettingEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "assignorid")
    public Long getAssignorId() {
        // The assignor id passes through normalizeId on the way out, while setAssignorId stores
        // the Long unchanged; a read after a write can therefore differ from the value written
        // wherever normalizeId changes it.
        return normalizeId(dynamicObject.getLong("assignorid"));
    }

    @Override
    public void setAssignorId(Long assignorId) {
        // Setters write straight into the row; nothing in this class saves it.
        dynamicObject.set("assignorid", assignorId);
    }

    @Override
    @SimplePropertyAttribute(name = "trusteeid")
    public Long getTrusteeId() {
        return normalizeId(dynamicObject.getLong("trusteeid"));
    }

    @Override
    public void setTrusteeId(Long trusteeId) {
        dynamicObject.set("trusteeid", trusteeId);
    }

    @Override
    @SimplePropertyAttribute(name = "scope")
    public String getScope() {
        // Scope is a free string; setScope accepts any value, null included, without checking it.
        return dynamicObject.getString("scope");
    }

    @Override
    public void setScope(String scope) {
        dynamicObject.set("scope", scope);
    }

    @Override
    @SimplePropertyAttribute(name = "processdefinitionid")
    public Long getProcessDefinitionId() {
        // Same id handling as the assignor id; a null id can be stored through the setter.
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processdefinitionid", processDefinitionId);
    }

    @Override
    @SimplePropertyAttribute(name = "delegatenodeid")
    public String getDelegateNodeId() {
        // The node id and the localized node name are two separate keys; setting one leaves the
        // other unchanged.
        return dynamicObject.getString("delegatenodeid");
    }

    @Override
    public void setDelegateNodeId(String delegateNodeId) {
        dynamicObject.set("delegatenodeid", delegateNodeId);
    }

    @Override
    @SimplePropertyAttribute(name = "delegatenodename")
    public ILocaleString getDelegateNodeName() {
        return dynamicObject.getLocaleString("delegatenodename");
    }

    @Override
    public void setDelegateNodeName(ILocaleString delegateNodeName) {
        dynamicObject.set("delegatenodename", delegateNodeName);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabillid")
    public String getEntraBillId() {
        // The bill id is kept as a string, unlike the Long process definition id.
        return dynamicObject.getString("entrabillid");
    }

    @Override
    public void setEntraBillId(String entraBillId) {
        dynamicObject.set("entrabillid", entraBillId);
    }

    @Override
    @SimplePropertyAttribute(name = "delegaterule")
    public String getDelegateRule() {
        // The rule and the expression are independent keys; nothing here evaluates the expression
        // or ties it to the rule.
        return dynamicObject.getString("delegaterule");
    }

    @Override
    public void setDelegateRule(String delegateRule) {
        dynamicObject.set("delegaterule", delegateRule);
    }

    @Override
    @SimplePropertyAttribute(name = "delegateexpression")
    public String getDelegateExpression() {
        return dynamicObject.getString("delegateexpression");
    }

    @Override
    public void setDelegateExpression(String delegateExpression) {
        dynamicObject.set("delegateexpression", delegateExpression);
    }

    @Override
    @SimplePropertyAttribute(name = "deleruleshowtext")
    public ILocaleString getDeleRuleShowText() {
        // The localized display text for the rule, stored apart from the rule and the expression
        // themselves.
        return dynamicObject.getLocaleString("deleruleshowtext");
    }

    @Override
    public void setDeleRuleShowText(ILocaleString deleRuleShowText) {
        dynamicObject.set("deleruleshowtext", deleRuleShowText);
    }

    @Override
    @SimplePropertyAttribute(name = "sendmsgtoassignor")
    public boolean isSendMsgToAssignor() {
        // Booleans are read with getBoolean into a primitive, and the setters box the primitive
        // before storing it.
        return dynamicObject.getBoolean("sendmsgtoassignor");
    }

    @Override
    public void setSendMsgToAssignor(boolean sendMsgToAssignor) {
        dynamicObject.set("sendmsgtoassignor", sendMsgToAssignor);
    }

    @Override
    @SimplePropertyAttribute(name = "receivetodotask")
    public boolean isReceiveTodoTask() {
        return dynamicObject.getBoolean("receivetodotask");
    }

    @Override
    public void setReceiveTodoTask(boolean receiveTodoTask) {
        dynamicObject.set("receivetodotask", receiveTodoTask);
    }

    @Override
    @SimplePropertyAttribute(name = "status")
    public String getStatus() {
        // Status is a free string; no change between values is checked here.
        return dynamicObject.getString("status");
    }

    @Override
    public void setStatus(String status) {
        dynamicObject.set("status", status);
    }

    @Override
    @SimplePropertyAttribute(name = "delegatetodo")
    public boolean isDelegateTodo() {
        // delegatetodo is a flag separate from receivetodotask, each read and written under its
        // own key.
        return dynamicObject.getBoolean("delegatetodo");
    }

    @Override
    public void setDelegateTodo(boolean delegateTodo) {
        dynamicObject.set("delegatetodo", delegateTodo);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        // Audit fields are plain data here; nothing in this class fills the dates or user ids.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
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
    @SimplePropertyAttribute(name = "modifydate")
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifydate", modifyDate);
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
    @SimplePropertyAttribute(name = "starttime")
    public Date getStartTime() {
        // Start and end times are stored independently; nothing here keeps the start before the
        // end.
        return dynamicObject.getDate("starttime");
    }

    @Override
    public void setStartTime(Date startTime) {
        dynamicObject.set("starttime", startTime);
    }

    @Override
    @SimplePropertyAttribute(name = "endtime")
    public Date getEndTime() {
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    @Override
    public String getDynObjTypeName() {
        // The type name is wf_delegatesetting; the historic entity uses wf_hidelegatesetting with
        // the same field keys.
        return "wf_delegatesetting";
    }
}
