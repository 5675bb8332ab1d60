/*
 * Holds the element id of one node that a reject decision may send the task back to, through a
 * plain getter and setter.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;
import java.io.Serializable;

/**
 * A node a reject decision may send the task back to, by its element id.
 */
public class WFRejectNodesModel {

    private String itemId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    private static final long serialVersionUID = 1L;

}
