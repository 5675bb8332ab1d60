package kd.bos.workflow.bpmn.model;

public class GraphicOffset extends BaseElement {

}
