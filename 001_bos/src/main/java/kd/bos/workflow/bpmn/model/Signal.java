/*
 * An empty BaseElement subtype that stands for a signal.
 */
package kd.bos.workflow.bpmn.model;

public class Signal extends BaseElement {

}
