/*
 * Adds a structure number to a picker node; ExpressionPropUtils always sets it equal to the
 * expression, so it is "proc" at the top and "proc.<macro>" below.
 */
package kd.bos.workflow.engine.rule.expression.property;

/**
 * A property of the process (macro): its structure number is its path from the process root,
 * one segment per level, e.g. "proc.initiator".
 */
public class ProcessMarcoExpressionProp extends ExpressionProperty {

    private String structurenumber;

    public String getStructurenumber() {
        return structurenumber;
    }

    public void setStructurenumber(String structurenumber) {
        this.structurenumber = structurenumber;
    }
}
