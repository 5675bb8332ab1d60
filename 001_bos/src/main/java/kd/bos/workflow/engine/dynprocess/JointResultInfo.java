/*
 * An immutable snapshot, built in one constructor call and read through getters; nothing is
 * recomputed later.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;
import java.util.List;

/**
 * The state of a joint approval handed to a custom business-model plugin: how many approvers
 * there are, how many decided, how many are still to decide, and the decisions so far.
 */
public class JointResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer nrOfInstances;
    private final Integer nrOfCompletedInstances;
    private final Integer nrOfActiveInstances;
    private final List<JointAuditInfo> auditInfos;

    /**
     * The counts are boxed Integers that may be null. They are not checked against each other or
     * against auditInfos, so 3, 1 and 2 is accepted as readily as 3, 5 and 0. The list is kept
     * without a copy.
     */
    public JointResultInfo(Integer nrOfInstances, Integer nrOfCompletedInstances, Integer nrOfActiveInstances,
            List<JointAuditInfo> auditInfos) {
        this.nrOfInstances = nrOfInstances;
        this.nrOfCompletedInstances = nrOfCompletedInstances;
        this.nrOfActiveInstances = nrOfActiveInstances;
        this.auditInfos = auditInfos;
    }

    public Integer getNrOfInstances() {
        return nrOfInstances;
    }

    public Integer getNrOfCompletedInstances() {
        return nrOfCompletedInstances;
    }

    public Integer getNrOfActiveInstances() {
        return nrOfActiveInstances;
    }

    public List<JointAuditInfo> getAuditInfos() {
        return auditInfos;
    }
}
