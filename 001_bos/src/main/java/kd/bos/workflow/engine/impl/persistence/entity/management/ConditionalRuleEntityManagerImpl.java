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
        return "id,type,expression,plugin,conditionrule,entryentity,procdefid,elementid";
    }
}
