/*
 * A pair of double offsets fixed at construction, since the only public members are getters.
 */
package kd.bos.workflow.bpmn.model;

public class GraphicOffset extends BaseElement {

    protected double x;

    protected double y;

    public GraphicOffset(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
