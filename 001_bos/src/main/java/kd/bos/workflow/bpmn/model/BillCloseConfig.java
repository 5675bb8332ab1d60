/*
 * Holds the close condition of a bill node and its wait actions. BillTask reads the close event's
 * parameters through waitActions and treats a null at any step as no event.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class BillCloseConfig extends BaseElement {

    protected ConditionalRuleEntity billCloseCondition;

    public ConditionalRuleEntity getBillCloseCondition() {
        return billCloseCondition;
    }

    protected WaitActions waitActions;

    public WaitActions getWaitActions() {
        return waitActions;
    }

}
