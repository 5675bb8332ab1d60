/*
 * Condition-rule persistence, adding one call that inserts or updates depending on whether the
 * rule is already stored.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ConditionalRuleEntityManager extends EntityManager<ConditionalRuleEntity> {

    void saveOrUpdateConditionRule(ConditionalRuleEntity conditionRule);
}
