/*
 * Holds a boxed sequence number that is null when unset. clone builds a new instance filled
 * through setValues.
 */
package kd.bos.workflow.bpmn.model;

public class NodeControlIntensity extends BaseElement {

    protected Integer sequence;

    public Integer getSequence() {
        return sequence;
    }

    @Override
    public NodeControlIntensity clone() {
        NodeControlIntensity clone = new NodeControlIntensity();
        clone.setValues(this);
        return clone;
    }

}
