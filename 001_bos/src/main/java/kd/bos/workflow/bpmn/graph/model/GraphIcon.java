/*
 * Holds an icon's size, shape, offset and key-value icon data. Only width and height can be read
 * back, and addIconData puts entries into an ordered map.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.GraphicOffset;

public class GraphIcon {

    private int height;

    public void setHeight(int height) {
        this.height = height;
    }

    private int width;

    public void setWidth(int width) {
        this.width = width;
    }

    private String shape;

    public void setShape(String shape) {
        this.shape = shape;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Insertion-ordered; a repeated key keeps its first position and takes the new value.
     */
    private Map<String, String> iconData = new LinkedHashMap<>();

    public void addIconData(String key, String value) {
        iconData.put(key, value);
    }

    private GraphicOffset offset;

    public void setOffset(GraphicOffset offset) {
        this.offset = offset;
    }
}
