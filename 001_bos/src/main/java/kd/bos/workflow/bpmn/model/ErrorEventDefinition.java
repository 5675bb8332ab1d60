/*
 * Error event definition kind with no fields of its own.
 */
package kd.bos.workflow.bpmn.model;

public class ErrorEventDefinition extends EventDefinition {

}
