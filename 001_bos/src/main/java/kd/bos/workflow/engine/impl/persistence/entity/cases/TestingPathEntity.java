/*
 * Read-only contract for one expected step of a testing plan: it declares getters only, so a step
 * is read through it but never changed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One expected step of a testing plan: the node, the step it comes from, and how to complete it
 * (variables, assignee, the bill change made first).
 */
public interface TestingPathEntity extends Entity {

    Long getPlanId();

    String getNodeId();

    String getActivityType();

    String getActInstId();

    String getSourceId();

    String getVariables();

    String getModifyExp();

    Long getAssigneeId();
}
