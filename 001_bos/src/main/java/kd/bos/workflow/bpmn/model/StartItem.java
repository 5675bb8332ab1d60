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

    protected String nodeid;

    public String getNodeid() {
        return nodeid;
    }

    /** The condition the bill must meet to start the business flow; null when there is none. */
    protected ConditionalRuleEntity condition;

    public ConditionalRuleEntity getCondition() {
        return condition;
    }

}
