/*
 * Holds a node's batch approval setting: whether it is allowed, its condition and its decision.
 * Each is null or false until set.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

public class BatchApproveModel extends BaseElement {

    protected boolean batchApprove;

    public boolean isBatchApprove() {
        return batchApprove;
    }

    protected ConditionalRuleEntityImpl batchApproveCond;

    public ConditionalRuleEntityImpl getBatchApproveCond() {
        return batchApproveCond;
    }

    protected String batchApproveDec;

    public String getBatchApproveDec() {
        return batchApproveDec;
    }

}
