/*
 * Declares the two values every picker node, whether a bill field or a process macro, must supply.
 */
package kd.bos.workflow.engine.rule.expression.property;

/**
 * A property an expression can pick: its number (the key of its level) and its display name.
 */
public interface IExpressionProperty {

    String getNumber();

    String getName();
}
