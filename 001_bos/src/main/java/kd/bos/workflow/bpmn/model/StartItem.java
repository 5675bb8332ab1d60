/*
 * Describes one way a flow can start: the bill entity's number and name, an optional start
 * condition and a node id. Other code reads these values only through getters.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class StartItem extends BaseElement {

    protected String entitynumber;

    public String getEntitynumber() {
        return entitynumber;
    }

    protected String entityname;

    public String getEntityname() {
        return entityname;
    }

    /** The condition under which the item starts the flow; null when it always does. */
    protected ConditionalRuleEntity condition;

    public ConditionalRuleEntity getCondition() {
        return condition;
    }

    protected String nodeid;

    public String getNodeid() {
        return nodeid;
    }

}
