/*
 * Describes a user's task center rule: its name, number, owning user, activitstate, expression,
 * type, the entry rows that carry its operations, and its create and modify dates. The condition
 * is linked by id. The loaded condition can also be attached as a model beside that id, and
 * getOperationMetas presents the entry rows as typed operation views.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * A task center rule of a user: tasks matching its condition get its operations.
 */
public interface TaskCenterRuleEntity extends Entity {

    ILocaleString getName();

    void setName(ILocaleString name);

    String getNumber();

    void setNumber(String number);

    /**
     * Only the condition's id. The loaded condition travels through getConditionalRuleModel.
     */
    Long getConditionalruleid();

    void setConditionalruleid(Long conditionalruleid);

    Long getUserId();

    void setUserId(Long userId);

    String getActivitstate();

    void setActivitstate(String activitstate);

    String getExpression();

    void setExpression(String expression);

    String getType();

    void setType(String type);

    DynamicObjectCollection getEntryentity();

    void setEntryentity(DynamicObjectCollection entryentity);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    /**
     * The rule's condition, when loaded with it.
     */
    ConditionalRuleEntity getConditionalRuleModel();

    void setConditionalRuleModel(ConditionalRuleEntity conditionalRuleModel);

    /**
     * The rule's operations, one per entry row.
     */
    List<TaskCenterOperationMetaEntity> getOperationMetas();
}
