package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * What the pre-computation keeps for one node while it walks the process: the node, the task it
 * would make there, and the nodes it was reached from.
 */
public class NodeTempVariable {

    private String nodeId;
    private FlowElement currentFlowElement;
    private TaskEntity currentTask;
    private final List<String> preNodeIds = new ArrayList<>();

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
}
