/*
 * Wraps an Expression as a Condition: evaluate reads the expression on the given scope and accepts
 * only a Boolean result.
 */
package kd.bos.workflow.engine.impl.el;

import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.Condition;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/** A condition given as an expression: it holds when the expression gives true. */
public class UelExpressionCondition implements Condition {

    private final Expression expression;

    public UelExpressionCondition(Expression expression) {
        this.expression = expression;
    }

    @Override
    public boolean evaluate(VariableScope variableScope) {
        Object result = expression.getValue(variableScope);
        // A null or any non-Boolean result, for example the string "true", throws instead of being
        // coerced, and the offending value goes into the message.
        if (!(result instanceof Boolean)) {
            throw new WFIllegalArgumentException("condition expression returns non-Boolean: " + result);
        }
        return (Boolean) result;
    }
}
