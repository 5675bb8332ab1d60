/*
 * Records what a conditional rule refers to: the value must be a non-null ConditionalRuleEntity,
 * whose entry rows go to BaseDataHelper.recordConditionRule with the definition and scheme ids.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class ConditionRuleProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        ConditionalRuleEntity rule = (ConditionalRuleEntity) baseDataRecord.getValue();
        BaseDataHelper.recordConditionRule(rule.getEntryentity(), baseDataRecord, procDefId, schemeId);
    }
}
