/*
 * Adds to FlowNode a compensation flag, the boundary events attached to the node and a flow record
 * formatter.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;

import java.util.List;

public abstract class Activity extends FlowNode {

    protected boolean forCompensation;

    public boolean isForCompensation() {
        return forCompensation;
    }

    /**
     * Starts as an empty list, but the setter stores whatever it is given, null included, and the
     * getter returns the live list.
     */
    protected List<BoundaryEvent> boundaryEvents = new ArrayList<>();

    public List<BoundaryEvent> getBoundaryEvents() {
        return boundaryEvents;
    }

    public void setBoundaryEvents(List<BoundaryEvent> boundaryEvents) {
        this.boundaryEvents = boundaryEvents;
    }

    /** The plugin that formats the node's flow records (an external interface value), if any. */
    protected String flowRecordFormatter;

    public String getFlowRecordFormatter() {
        return flowRecordFormatter;
    }
}
