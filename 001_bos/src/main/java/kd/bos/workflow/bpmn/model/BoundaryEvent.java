/*
 * Boundary event that records the id of the node it is attached to.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class BoundaryEvent extends Event {

    protected String attachedToRefId;

    public String getAttachedToRefId() {
        return attachedToRefId;
    }

}
