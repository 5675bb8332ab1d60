/*
 * Backs a task center rule with a wf_taskattributerule row: every stored property is read from and
 * written to that row. The two id fields pass through normalizeId on read, while their setters
 * store the value unchanged. Only the attached conditional rule model is held in a field of this
 * object, so it is neither saved with the row nor reloaded from it. Operations are derived on
 * demand from the entryentity collection, one operation meta per entry row.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class TaskCenterRuleEntityImpl extends AbstractEntity implements TaskCenterRuleEntity {

    /**
     * Null until set. setConditionalruleid does not touch it, so the stored id and the attached
     * model can name different conditions until the model is set again.
     */
    private ConditionalRuleEntity conditionalRuleModel;

    public TaskCenterRuleEntityImpl() {
    }

    public TaskCenterRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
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
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    @SimplePropertyAttribute(name = "conditionalruleid")
    public Long getConditionalruleid() {
        // Only the read goes through normalizeId; the setter below writes the value as given.
        return normalizeId(dynamicObject.getLong("conditionalruleid"));
    }

    @Override
    public void setConditionalruleid(Long conditionalruleid) {
        dynamicObject.set("conditionalruleid", conditionalruleid);
    }

    @Override
    @SimplePropertyAttribute(name = "userid")
    public Long getUserId() {
        return normalizeId(dynamicObject.getLong("userid"));
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userid", userId);
    }

    @Override
    @SimplePropertyAttribute(name = "activitstate")
    public String getActivitstate() {
        return dynamicObject.getString("activitstate");
    }

    @Override
    public void setActivitstate(String activitstate) {
        dynamicObject.set("activitstate", activitstate);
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
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "entryentity")
    public DynamicObjectCollection getEntryentity() {
        // The row's own entry collection; getOperationMetas reads this same collection.
        return dynamicObject.getDynamicObjectCollection("entryentity");
    }

    @Override
    public void setEntryentity(DynamicObjectCollection entryentity) {
        dynamicObject.set("entryentity", entryentity);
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
    public String getDynObjTypeName() {
        // Names the stored form whose fields every getter of this class reads.
        return "wf_taskattributerule";
    }

    @Override
    public ConditionalRuleEntity getConditionalRuleModel() {
        return conditionalRuleModel;
    }

    @Override
    public void setConditionalRuleModel(ConditionalRuleEntity conditionalRuleModel) {
        this.conditionalRuleModel = conditionalRuleModel;
    }

    @Override
    public List<TaskCenterOperationMetaEntity> getOperationMetas() {
        // A missing collection gives an empty list, never null, and the capacity is sized to the
        // row count.
        DynamicObjectCollection rows = getEntryentity();
        List<TaskCenterOperationMetaEntity> metas = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            // One new wrapper per row, in row order, on every call, so the returned list belongs
            // to the caller. Adding to it or removing from it does not change the entry rows. For
            // three entry rows the result holds three metas, the first wrapping row 0.
            for (DynamicObject row : rows) {
                metas.add(new TaskCenterOperationMetaEntityImpl(row));
            }
        }
        return metas;
    }
}
