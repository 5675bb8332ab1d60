/*
 * Three kinds, each holding the string value that getValue returns for comparison with the
 * selector's option.
 */
package kd.bos.workflow.engine.impl.cmd.task;

/**
 * How a role dimension value is given: a constant picked from a list, a business field of the
 * bill, or an expression. The value is the one of the selector's radio option.
 */
public enum CRRDimenTypeConstant {

    CONSTANT("constant"),
    BUSINESSFIELD("businessfield"),
    EXPRESSION("expression");

    private final String value;

    CRRDimenTypeConstant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
