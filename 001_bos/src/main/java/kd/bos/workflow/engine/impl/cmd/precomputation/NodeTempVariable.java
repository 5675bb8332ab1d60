package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * What the pre-computation keeps for one node while it walks the process: the node, the task it
 * would make there, the nodes it was reached from, and how it would be passed (by whom, with which
 * decision, by hand, automatically or skipped).
 */
public class NodeTempVariable {

    private String nodeId;
    private FlowElement currentFlowElement;
    private TaskEntity currentTask;
    private final List<String> preNodeIds = new ArrayList<>();
    private String decisionNumber;
    private String auditType;
    private List<Long> assigneeIds = new ArrayList<>();
    private String executionType;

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

    public List<String> getPreNodeIds() {
        return preNodeIds;
    }

    /** Records that the node was reached from the previous node (once each). */
    public void addPreNodeId(String nodeId, String preNodeId) {
        this.nodeId = nodeId;
        if (preNodeId != null && !preNodeIds.contains(preNodeId)) {
            preNodeIds.add(preNodeId);
        }
    }

    public String getDecisionNumber() {
        return decisionNumber;
    }

    public String getAuditType() {
        return auditType;
    }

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
        this.assigneeIds = assigneeIds == null ? new ArrayList<>() : new ArrayList<>(assigneeIds);
        this.executionType = executionType;
    }
}
