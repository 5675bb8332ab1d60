/*
 * Abstract base of gateways: a FlowNode with nothing added.
 */
package kd.bos.workflow.bpmn.model;

public abstract class Gateway extends FlowNode {

}
