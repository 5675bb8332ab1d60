/*
 * Holds one step of a user node's recorded path as a plain serializable bean. Its four fields may
 * each be null, and the class does no checking or conversion of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;

/**
 * One entry of a user node's path (HiUserActInst pathJson): a node passed on the way to the user
 * node, its activity instance, its execution and the join it waits at.
 */
public class PathJson implements Serializable {

    /**
     * Kept fixed, so entries that were serialized earlier still read back while the fields stay
     * the same.
     */
    private static final long serialVersionUID = 1L;

    private String nodeId;
    /**
     * Activity instance of the passed node; Long, so null means not set.
     */
    private Long actInstId;
    private Long executionId;
    /**
     * Join flag as a plain string, compared by the code that reads the path.
     */
    private String joinFlag;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Long getActInstId() {
        return actInstId;
    }

    public void setActInstId(Long actInstId) {
        this.actInstId = actInstId;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    public String getJoinFlag() {
        return joinFlag;
    }

    public void setJoinFlag(String joinFlag) {
        this.joinFlag = joinFlag;
    }
}
