/*
 * Maps condition rules to wf_conditionalrule through the inherited entity-manager machinery. It
 * supplies only the entity class, the name and the field list, plus an upsert built from findById,
 * insert and update.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the conditional rules.
 */
public class ConditionalRuleEntityManagerImpl extends AbstractEntityManager<ConditionalRuleEntity> implements ConditionalRuleEntityManager {

    public ConditionalRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ConditionalRuleEntity> getManagedEntityClass() {
        return ConditionalRuleEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_conditionalrule";
    }

    @Override
    public String getSelectFields() {
        // Keep this list in step with the keys ConditionalRuleEntityImpl reads and writes.
        return "id,type,expression,plugin,conditionrule,entryentity,procdefid,elementid,showtext";
    }

    /**
     * Writes a condition rule: a new row when it has no id or its id is not stored yet, else the
     * stored row is updated.
     */
    @Override
    public void saveOrUpdateConditionRule(ConditionalRuleEntity conditionRule) {
        Long id = conditionRule.getId();
        // An id of 0 counts as unset, like null. For an id such as 42, a lookup runs first, so an
        // id preset on an unsaved rule still inserts, at the cost of one extra read.
        if (id == null || id.longValue() == 0L || findById(id) == null) {
            insert(conditionRule);
        } else {
            update(conditionRule);
        }
    }
}
