/*
 * Pairs the two lists of NodeInfo entries a comparison fills; both start empty rather than null
 * unless a setter is given null, and the getters return the lists themselves, so callers may add
 * to them in place.
 */
package kd.bos.workflow.engine.impl.scheme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes and flows a new version of a process adds to and removes from the current one.
 */
public class ProcessDiffResult {

    private List<NodeInfo> addedNodes = new ArrayList<>();
    private List<NodeInfo> removedNodes = new ArrayList<>();

    public List<NodeInfo> getAddedNodes() {
        return addedNodes;
    }

    public void setAddedNodes(List<NodeInfo> addedNodes) {
        this.addedNodes = addedNodes;
    }

    public List<NodeInfo> getRemovedNodes() {
        return removedNodes;
    }

    public void setRemovedNodes(List<NodeInfo> removedNodes) {
        this.removedNodes = removedNodes;
    }
}
