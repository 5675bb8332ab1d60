/*
 * Cancel event definition: a marker kind with no fields beyond EventDefinition.
 */
package kd.bos.workflow.bpmn.model;

public class CancelEventDefinition extends EventDefinition {

}
