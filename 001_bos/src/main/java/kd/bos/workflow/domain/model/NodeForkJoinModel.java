/*
 * Carries fork/join facts about one node, identified by nodeId. Two flags say whether it is a fork
 * or a join node, and it holds the id of the paired join or fork node, the latest fork and join
 * node ids, and a fork structure string. The class only stores and returns values and no setter
 * checks them, so keeping a flag and its pair id in step is the caller's job. The flags default to
 * false and the strings to null.
 */
package kd.bos.workflow.domain.model;

public class NodeForkJoinModel {

    private String forkStructure;

    public String getForkStructure() {
        return forkStructure;
    }

    private String latestForkNode;

    public String getLatestForkNode() {
        return latestForkNode;
    }

    private String latestJoinNode;

    public String getLatestJoinNode() {
        return latestJoinNode;
    }

    private boolean forkNode;

    public boolean isForkNode() {
        return forkNode;
    }

    private String pairJoinNodeId;

    public String getPairJoinNodeId() {
        return pairJoinNodeId;
    }

    private boolean joinNode;

    public boolean isJoinNode() {
        return joinNode;
    }

    private String pairForkNodeId;

    public String getPairForkNodeId() {
        return pairForkNodeId;
    }

    private String nodeId;

    public String getNodeId() {
        return nodeId;
    }

    public void setForkStructure(String forkStructure) {
        this.forkStructure = forkStructure;
    }

    public void setLatestForkNode(String latestForkNode) {
        this.latestForkNode = latestForkNode;
    }

    public void setLatestJoinNode(String latestJoinNode) {
        this.latestJoinNode = latestJoinNode;
    }

    public void setForkNode(boolean forkNode) {
        this.forkNode = forkNode;
    }

    public void setPairJoinNodeId(String pairJoinNodeId) {
        this.pairJoinNodeId = pairJoinNodeId;
    }

    public void setJoinNode(boolean joinNode) {
        this.joinNode = joinNode;
    }

    public void setPairForkNodeId(String pairForkNodeId) {
        this.pairForkNodeId = pairForkNodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
