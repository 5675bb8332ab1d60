/*
 * Holds what the pre-computation walk notes for one reached node: its id, flow element and task,
 * how it would be passed, and the ids of the nodes it was reached from. The pass details are
 * decision, audit type, assignees and execution type. PercomputatorUtils writes the pass details
 * through setPassInfo and reads the predecessor ids back to find earlier handlers and approvals.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * What a prediction records about one node it reached: the node, its element, the task made for
 * it and the nodes it was reached from.
 */
public class NodeTempVariable {
    private String nodeId;
    private FlowElement currentFlowElement;
    private TaskEntity currentTask;
    /**
     * Predecessor ids per node id. Each set keeps insertion order and drops repeats, so recording
     * the same predecessor twice has no effect.
     */
    private final Map<String, Set<String>> preNodeIds = new HashMap<String, Set<String>>();

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public FlowElement getCurrentFlowElement() {
        return currentFlowElement;
    }

    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
    }

    public TaskEntity getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(TaskEntity currentTask) {
        this.currentTask = currentTask;
    }

    /**
     * Records that the node was reached from preNodeId.
     */
    public void addPreNodeId(String nodeId, String preNodeId) {
        preNodeIds.computeIfAbsent(nodeId, k -> new LinkedHashSet<String>()).add(preNodeId);
    }

    public Set<String> getPreNodeIds(String nodeId) {
        Set<String> ids = preNodeIds.get(nodeId);
        // When nothing is recorded for the id, a new empty set is returned that is not stored, so
        // adding to it records nothing. Otherwise the stored set itself is returned.
        return ids == null ? new LinkedHashSet<String>() : ids;
    }

    private String decisionNumber;

    private String auditType;

    /**
     * Starts empty so readers can call isEmpty without a null check; an empty list is what marks a
     * node as having no recorded handlers.
     */
    private List<Long> assigneeIds = new ArrayList<>();

    private String executionType;

    /**
     * Merges the predecessor sets of all keys into one list without repeats, in the map's key
     * iteration order. For example, {a=[x, y], b=[y, z]} gives [x, y, z] when a is visited first.
     */
    public List<String> getPreNodeIds() {
        List<String> ids = new ArrayList<>();
        for (Set<String> nodeIds : preNodeIds.values()) {
            for (String id : nodeIds) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public String getDecisionNumber() {
        return decisionNumber;
    }

    public String getAuditType() {
        return auditType;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Long> getAssigneeIds() {
        return assigneeIds;
    }

    public String getExecutionType() {
        return executionType;
    }

    /** How the node would be passed. */
    public void setPassInfo(String decisionNumber, String auditType, List<Long> assigneeIds, String executionType) {
        this.decisionNumber = decisionNumber;
        this.auditType = auditType;
        // The list is copied, so later changes to the caller's list do not reach this record; null
        // becomes an empty list.
        this.assigneeIds = assigneeIds == null ? new ArrayList<>() : new ArrayList<>(assigneeIds);
        this.executionType = executionType;
    }

}
