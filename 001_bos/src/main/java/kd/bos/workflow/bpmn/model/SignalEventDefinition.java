/*
 * Marks an event definition as a signal definition; it adds no state.
 */
package kd.bos.workflow.bpmn.model;

public class SignalEventDefinition extends EventDefinition {

}
