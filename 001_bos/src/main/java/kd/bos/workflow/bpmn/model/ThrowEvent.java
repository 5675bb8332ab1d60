/*
 * An Event subclass that declares no fields or methods of its own.
 */
package kd.bos.workflow.bpmn.model;

public class ThrowEvent extends Event {

}
