/*
 * A serializable reference to a cell by its resource id. The no-argument constructor serves
 * bean-style mappers, and the other sets the id directly.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;
import java.util.Objects;

/** A reference to another cell of the designer's graph by its resource id (outgoing edges, edge target). */
public class GraphItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String resourceId;

    public GraphItem() {
    }

    public GraphItem(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use only the resource id, so two references to one cell match in
        // contains and remove. Two null ids are equal.
        return obj instanceof GraphItem && Objects.equals(resourceId, ((GraphItem) obj).resourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(resourceId);
    }
}
