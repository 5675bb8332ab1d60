package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/** A business event that starts a business flow, with the condition the event must meet. */
public class EventStartItem extends BaseElement {

    protected ConditionalRuleEntity condition;

    public ConditionalRuleEntity getCondition() {
        return condition;
    }
}
