/*
 * Holds how a bill is converted and related to others. It carries conversion mode, type, method
 * and time, a task close rule, draw parameters and the relation type. It also carries an
 * after-operation, an expression, a target bill range and a plugin.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

public class BillRelationshipModel extends BaseElement {

    protected String conversionMode;

    public String getConversionMode() {
        return conversionMode;
    }

    /**
     * conversionType, conversionTime, taskCloseRule and drawParameter have no getters here.
     * getPropertyValue therefore returns null for them, and only setValues or subclasses reach
     * them.
     */
    protected String conversionType;

    protected String conversionMethod;

    public String getConversionMethod() {
        return conversionMethod;
    }

    protected String conversionTime;

    protected ConditionalRuleEntityImpl taskCloseRule;

    protected String drawParameter;

    protected String relationType;

    public String getRelationType() {
        return relationType;
    }

    protected String afteroperation;

    public String getAfteroperation() {
        return afteroperation;
    }

    protected String expression;

    public String getExpression() {
        return expression;
    }

    protected String targetBillRage;

    public String getTargetBillRage() {
        return targetBillRage;
    }

    protected String plugin;

    public String getPlugin() {
        return plugin;
    }

}
