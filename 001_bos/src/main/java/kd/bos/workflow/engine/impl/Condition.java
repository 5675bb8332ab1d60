/*
 * Single-method contract: evaluate decides true or false against the variables of the given scope.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.delegate.VariableScope;

public interface Condition {

    boolean evaluate(VariableScope variableScope);
}
