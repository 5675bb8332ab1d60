/*
 * Abstract base of the event definition kinds an event lists.
 */
package kd.bos.workflow.bpmn.model;

public abstract class EventDefinition extends BaseElement {

}
