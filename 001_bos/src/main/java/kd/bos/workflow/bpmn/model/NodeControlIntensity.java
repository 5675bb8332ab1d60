package kd.bos.workflow.bpmn.model;

public class NodeControlIntensity extends BaseElement {

    protected int sequence;

    public int getSequence() {
        return sequence;
    }

    @Override
    public NodeControlIntensity clone() {
        NodeControlIntensity clone = new NodeControlIntensity();
        clone.setValues(this);
        return clone;
    }

}
