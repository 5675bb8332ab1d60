/*
 * An EventDefinition subclass that adds no fields or methods of its own.
 */
package kd.bos.workflow.bpmn.model;

public class TimerEventDefinition extends EventDefinition {

}
