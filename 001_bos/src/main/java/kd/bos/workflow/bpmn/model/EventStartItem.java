/*
 * Holds the event number, name and start condition. Only the condition has a getter, and Process
 * hands these items out through getEvtStartItems.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * An item that starts a business flow when an event (eventNumber) is raised.
 */
public class EventStartItem extends BaseElement {

    protected String eventNumber;

    protected String eventName;

    /** The condition under which the event starts the flow; null when it always does. */
    protected ConditionalRuleEntity condition;

    public ConditionalRuleEntity getCondition() {
        return condition;
    }
}
