/*
 * Message event definition kind that adds no fields to EventDefinition.
 */
package kd.bos.workflow.bpmn.model;

public class MessageEventDefinition extends EventDefinition {

}
