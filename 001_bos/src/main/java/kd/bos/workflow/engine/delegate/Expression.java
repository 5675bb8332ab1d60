/*
 * Evaluates to a value against the given variable scope.
 */
package kd.bos.workflow.engine.delegate;

public interface Expression {

    Object getValue(VariableScope variableScope);
}
