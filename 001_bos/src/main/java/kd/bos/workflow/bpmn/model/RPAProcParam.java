/*
 * Holds one parameter passed to an RPA process: its name, description, type and required flag, and
 * its value as either an expression or a constant. Other code reads it only through getters.
 */
package kd.bos.workflow.bpmn.model;

public class RPAProcParam extends BaseElement {

    protected String name;

    public String getName() {
        return name;
    }

    protected String desc;

    public String getDesc() {
        return desc;
    }

    protected String type;

    public String getType() {
        return type;
    }

    protected boolean required;

    public boolean isRequired() {
        return required;
    }

    protected String expression;

    public String getExpression() {
        return expression;
    }

    protected String constant;

    public String getConstant() {
        return constant;
    }

}
