package kd.bos.workflow.bpmn.model;

public abstract class Event extends FlowNode {

}
