/*
 * Declares no methods, so implementing it adds no members to a class.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

public interface IRelationParser {
}
