/*
 * Holds a node's batch reject setting: whether it is allowed, its condition, its decision and a
 * node value. Each is null or false until set, and all are read-only here.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

public class BatchRejectModel extends BaseElement {

    protected boolean batchReject;

    public boolean isBatchReject() {
        return batchReject;
    }

    protected ConditionalRuleEntityImpl batchRejectCond;

    public ConditionalRuleEntityImpl getBatchRejectCond() {
        return batchRejectCond;
    }

    protected String batchRejectDec;

    public String getBatchRejectDec() {
        return batchRejectDec;
    }

    protected String batchRejectNode;

    public String getBatchRejectNode() {
        return batchRejectNode;
    }

}
