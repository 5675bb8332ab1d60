package kd.bos.workflow.engine.rule.ext;

import kd.bos.workflow.api.AgentExecution;

/**
 * An extension function of the rule expressions: turns the value it is given (a user, users...)
 * into the value the expression goes on with. One that does not override it passes the value on
 * unchanged.
 */
public interface IExtExpressionParse {

    default Object parseExpression(AgentExecution execution, Object param) {
        return param;
    }
}
