/*
 * Implements the audit-point contract over a DynamicObject of type wf_auditpointinstance. Each
 * accessor maps one-to-one onto a property whose name is the lower-cased field name, for example
 * setAuditPointSeq onto auditpointseq. Text fields that vary by language go through ILocaleString
 * and getLocaleString, while flags go through getBoolean. Setters only change the in-memory
 * object; storing it is the manager's job.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/** An audit point of a task, stored as wf_auditpointinstance. */
public class AuditPointInstanceEntityImpl extends AbstractEntity implements AuditPointInstanceEntity {

    private static final long serialVersionUID = 1L;

    public AuditPointInstanceEntityImpl() {
    }

    public AuditPointInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Must stay equal to AuditPointInstanceEntityManagerImpl.getEntityName, which names the
        // same type for queries.
        return "wf_auditpointinstance";
    }

    @Override
    public void setAuditPointSeq(Integer auditPointSeq) {
        // This value is the sort key of findAuditPointInstancesByTaskId, so it decides where this
        // point appears among its task's audit points.
        dynamicObject.set("auditpointseq", auditPointSeq);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        // The location ids (process instance, execution, activity instance, task) have setters but
        // no getters in this class. After they are written, they can only be reached through the
        // dynamic object or a query on these columns.
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionid", executionId);
    }

    @Override
    public void setActivityInstanceId(Long activityInstanceId) {
        dynamicObject.set("activityinstanceid", activityInstanceId);
    }

    @Override
    public void setTaskId(Long taskId) {
        // taskid is the column findAuditPointInstancesByTaskId filters on; a point written without
        // it is not found by that lookup.
        dynamicObject.set("taskid", taskId);
    }

    @Override
    public void setActId(String actId) {
        dynamicObject.set("actid", actId);
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        // The assignee is stored twice, as an id here and as a localized name in assigneename, and
        // neither setter updates the other.
        dynamicObject.set("assigneeid", assigneeId);
    }

    @Override
    public void setAssigneeName(ILocaleString assigneeName) {
        dynamicObject.set("assigneename", assigneeName);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @Override
    public String getType() {
        // Read back with getString; whatever was passed to setType comes back unchanged.
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setCondition(String condition) {
        // condition is write-only in this class, while businessRule below can also be read.
        dynamicObject.set("condition", condition);
    }

    @Override
    public boolean isDisplay() {
        // The flag getters return primitives through getBoolean even though their setters accept a
        // Boolean that may be null.
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setDisplay(Boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    public ILocaleString getDisplayname() {
        // Localized text fields are read with getLocaleString and written as the ILocaleString
        // passed in, with no conversion.
        return dynamicObject.getLocaleString("displayname");
    }

    @Override
    public void setDisplayname(ILocaleString displayname) {
        dynamicObject.set("displayname", displayname);
    }

    @Override
    public ILocaleString getDescriptionExpression() {
        return dynamicObject.getLocaleString("descriptionexpression");
    }

    @Override
    public void setDescriptionExpression(ILocaleString descriptionExpression) {
        dynamicObject.set("descriptionexpression", descriptionExpression);
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    public String getBusinessRule() {
        return dynamicObject.getString("businessrule");
    }

    @Override
    public void setBusinessRule(String businessRule) {
        dynamicObject.set("businessrule", businessRule);
    }

    @Override
    public ILocaleString getFailedReasonExpression() {
        return dynamicObject.getLocaleString("failedreasonexpression");
    }

    @Override
    public void setFailedReasonExpression(ILocaleString failedReasonExpression) {
        dynamicObject.set("failedreasonexpression", failedReasonExpression);
    }

    @Override
    public String getCheckResult() {
        // The check result is a plain string that callers set, and the class applies no rule to
        // its values. failedReason is a separate localized field that setCheckResult does not
        // touch.
        return dynamicObject.getString("checkresult");
    }

    @Override
    public void setCheckResult(String checkResult) {
        dynamicObject.set("checkresult", checkResult);
    }

    @Override
    public ILocaleString getFailedReason() {
        return dynamicObject.getLocaleString("failedreason");
    }

    @Override
    public void setFailedReason(ILocaleString failedReason) {
        dynamicObject.set("failedreason", failedReason);
    }

    @Override
    public boolean isImmediately() {
        // Like display, needmark and needreason, this flag is written as a Boolean and read back
        // as a primitive.
        return dynamicObject.getBoolean("immediately");
    }

    @Override
    public void setImmediately(Boolean immediately) {
        dynamicObject.set("immediately", immediately);
    }

    @Override
    public boolean isNeedMark() {
        return dynamicObject.getBoolean("needmark");
    }

    @Override
    public void setNeedMark(Boolean needMark) {
        dynamicObject.set("needmark", needMark);
    }

    @Override
    public boolean isNeedReason() {
        return dynamicObject.getBoolean("needreason");
    }

    @Override
    public void setNeedReason(Boolean needReason) {
        dynamicObject.set("needreason", needReason);
    }
}
