/*
 * A plain holder for one entry of a process diff; the no-argument constructor leaves the number
 * and name null and edge false, for filling through the setters.
 */
package kd.bos.workflow.engine.impl.scheme.model;

/**
 * A node or sequence flow (edge) of a process, by number and name, as listed in a process diff.
 */
public class NodeInfo {

    private String number;
    private String name;
    /**
     * True for a sequence flow, false for a node; false by default.
     */
    private boolean edge;

    public NodeInfo() {
    }

    public NodeInfo(String number, String name, boolean edge) {
        this.number = number;
        this.name = name;
        this.edge = edge;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEdge() {
        return edge;
    }

    public void setEdge(boolean edge) {
        this.edge = edge;
    }
}
