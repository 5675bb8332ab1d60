/*
 * A serializable bean holding only the stencil id, which GraphCell.isEdge compares to tell edges
 * from nodes.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/** The kind of a designer cell ("UserTask", "SequenceFlow", ...). */
public class GraphStencil implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
