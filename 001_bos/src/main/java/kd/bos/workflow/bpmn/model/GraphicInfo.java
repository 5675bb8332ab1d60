/*
 * Bounds of a shape in whole numbers: x, y, width and height. BpmnModel keeps these by element id,
 * and its clone shares them. The clone here builds a new GraphicInfo filled through setValues.
 */
package kd.bos.workflow.bpmn.model;

public class GraphicInfo extends BaseElement {

    protected int width;

    public void setWidth(int width) {
        this.width = width;
    }

    protected int height;

    public void setHeight(int height) {
        this.height = height;
    }

    protected int x;

    public void setX(int x) {
        this.x = x;
    }

    protected int y;

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getWidth() {
        return width;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public GraphicInfo clone() {
        GraphicInfo clone = new GraphicInfo();
        clone.setValues(this);
        return clone;
    }

}
