/*
 * Event-based gateway: a Gateway subtype with no settings of its own.
 */
package kd.bos.workflow.bpmn.model;

public class EventGateway extends Gateway {

}
