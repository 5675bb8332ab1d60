/*
 * An extension hook that turns a parameter into a value within the given running execution.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.workflow.api.AgentExecution;

/** Parses an extended property of a rule expression (for example a user's main position). */
public interface IExtExpressionParse {

    Object parseExpression(AgentExecution execution, Object param);
}
