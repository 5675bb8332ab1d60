/*
 * Static helpers used while the pre-computation walk runs. addNodeDesc writes each node's pass
 * details into the execution's NodeTempVariable map. getLastAssignee and getRepeaterInfo follow
 * predecessor ids backwards through the map held in the transient variable CTX, so they only see
 * nodes present there. getNodeOutgoingSequences picks the flows the walk continues along, and
 * getNodeTask builds the task a user node would create.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Helpers of the pre-computation walk: what it records per node, the task a node would make, the
 * flows it would leave by, who handled the node before, and earlier approvals of the same people.
 */
public class PercomputatorUtils {

    /**
     * Name of the transient variable holding the walk's node map; both readers skip the map when
     * it is absent or not a Map.
     */
    private static final String CTX = "percomputation_ctx";

    private PercomputatorUtils() {
    }

    /**
     * Records how the node would be passed: decision, audit type, the people and the way (by hand, by auto, skip);
     * a pass by hand also marks the execution, as a user handled a node on it (NodeDecisionMacroParserImpl).
     */
    public static void addNodeDesc(String nodeId, String decisionNumber, String auditType, List<Long> assigneeIds,
            String executionType, PreComputatorExecutionEntityImpl execution) {
        // The flag is set and never cleared here, so once any node is passed by hand it stays true
        // for this execution.
        if ("byHand".equals(executionType)) {
            execution.setTransientVariable("percomputation_byhand", Boolean.TRUE);
        }
        Map<String, NodeTempVariable> tempVariableMap = execution.getTempVariableMap();
        // One record per node id: a second call for the same node overwrites its pass details in
        // place instead of adding a record.
        NodeTempVariable variable = tempVariableMap.get(nodeId);
        if (variable == null) {
            variable = new NodeTempVariable();
            variable.setNodeId(nodeId);
            tempVariableMap.put(nodeId, variable);
        }
        variable.setPassInfo(decisionNumber, auditType, assigneeIds, executionType);
    }

    /**
     * The people who would have handled the node before the given one in the walk, as a
     * comma-separated id list; nodes passed automatically or skipped are looked through.
     */
    @SuppressWarnings("unchecked")
    public static String getLastAssignee(String currentNodeId, ExecutionEntity execution) {
        Object ctx = execution.getTransientVariable(CTX);
        // No map under CTX, or no node id, gives null rather than an empty string.
        if (!(ctx instanceof Map) || currentNodeId == null) {
            return null;
        }
        Map<String, NodeTempVariable> tempVariableMap = (Map<String, NodeTempVariable>) ctx;
        List<Long> assignees = new ArrayList<>();
        // Walks backwards from the node. A predecessor with recorded assignees contributes them
        // and ends that path; one with none is looked through to its own predecessors. Example: C
        // reached from B, where B has no assignees and was reached from A with assignees 1 and 2,
        // gives A's ids 1 and 2 joined by commas.
        collectLastAssignees(tempVariableMap, currentNodeId, assignees, new HashSet<>());
        return assignees.isEmpty() ? null : WfUtils.listToString(assignees, ",");
    }

    private static void collectLastAssignees(Map<String, NodeTempVariable> tempVariableMap, String nodeId,
            List<Long> assignees, Set<String> visited) {
        NodeTempVariable variable = tempVariableMap.get(nodeId);
        // Entering an unrecorded node, or one already expanded, ends the branch; the visited set
        // stops loops in the predecessor graph.
        if (variable == null || !visited.add(nodeId)) {
            return;
        }
        for (String preNodeId : variable.getPreNodeIds()) {
            NodeTempVariable pre = tempVariableMap.get(preNodeId);
            if (pre != null && !pre.getAssigneeIds().isEmpty()) {
                for (Long assignee : pre.getAssigneeIds()) {
                    // Keeps first-seen order while dropping people reached along more than one
                    // path.
                    if (!assignees.contains(assignee)) {
                        assignees.add(assignee);
                    }
                }
            } else {
                collectLastAssignees(tempVariableMap, preNodeId, assignees, visited);
            }
        }
    }

    /**
     * The flows the node would be left by: those whose condition holds for the variables of the
     * scope, else its default flow.
     */
    public static List<SequenceFlow> getNodeOutgoingSequences(FlowNode flowNode, VariableScope variableScope,
            Process process) {
        List<SequenceFlow> flows = new ArrayList<>();
        SequenceFlow defaultFlow = null;
        // The default flow is never tested for its condition; it is kept aside and used only when
        // no other flow's condition holds. Every true flow is returned, not only the first.
        // Example: default f1, f2 true and f3 false give [f2]; with f2 false the result is [f1];
        // with no default and no true condition the list is empty.
        for (SequenceFlow flow : flowNode.getOutgoingFlows()) {
            if (flow.getId().equals(flowNode.getDefaultFlow())) {
                defaultFlow = flow;
            } else if (ConditionUtil.hasTrueCondition(flow.getConditionalRule(), variableScope, flow.getNumber())) {
                flows.add(flow);
            }
        }
        if (flows.isEmpty() && defaultFlow != null) {
            flows.add(defaultFlow);
        }
        return flows;
    }

    /** The task the node would make for the execution (with its participants), not stored. */
    public static TaskEntity getNodeTask(FlowNode flowNode, ExecutionEntity execution) {
        // Only user tasks, including any subtypes of UserTask, make a task; every other node gives
        // null.
        if (!(flowNode instanceof UserTask)) {
            return null;
        }
        return TaskBehaviorUtil.buildTaskEntityForNextNode(execution, (UserTask) flowNode);
    }

    /**
     * The earlier approvals in the process instance by the given people (at other nodes, only at those right
     * before it where the node compares adjacent nodes only): node id, approver id and decision number of each,
     * oldest first, then those the walk predicts.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getRepeaterInfo(FlowNode flowNode, TaskEntity task, List<Long> participants,
            ExecutionEntity execution) {
        List<Map<String, String>> infos = new ArrayList<>();
        // With no participants there is nothing to match, so no query runs.
        if (participants == null || participants.isEmpty()) {
            return infos;
        }
        // Without the adjacent-only flag, approvals anywhere in the instance except at this node
        // count. With it, only approvals at the sources of the node's incoming flows count.
        boolean adjacentOnly = flowNode instanceof AuditTask && ((AuditTask) flowNode).isAdjacentnodeonly();
        List<String> sourceIds = new ArrayList<>();
        for (SequenceFlow flow : flowNode.getIncomingFlows()) {
            sourceIds.add(flow.getSourceRef());
        }
        QFilter[] filters = {new QFilter("procinstid", "=", execution.getProcessInstanceId()), new QFilter("userid", "in", participants),
                adjacentOnly ? new QFilter("activityid", "in", sourceIds) : new QFilter("activityid", "!=", flowNode.getId()),
                new QFilter("decisiontype", "=", "approve")};
        // Rows come sorted by time, so stored approvals appear oldest first and the predicted ones
        // follow them.
        for (DynamicObject row : QueryServiceHelper.query("wf_hicomment", "activityid,userid,resultnumber", filters,
                "time")) {
            Map<String, String> info = new HashMap<>(4);
            info.put("nodeId", row.getString("activityid"));
            info.put("assigneeId", row.getString("userid"));
            info.put("resultNumber", row.getString("resultnumber"));
            infos.add(info);
        }
        // task must be non-null whenever participants is non-empty, since its transient variable
        // is read here. Predicted approvals are added only when that variable holds a Map.
        Object ctx = task.getTransientVariable(CTX);
        if (ctx instanceof Map) {
            addPredictedApprovals((Map<String, NodeTempVariable>) ctx, flowNode.getId(), participants, infos,
                    new HashSet<>(), adjacentOnly);
        }
        return infos;
    }

    /**
     * Adds the approvals the walk predicts by the given people at the approval nodes it passed before
     * the node (a plain user node's handler gives none, as its completion stores no approval; only at
     * the nodes right before it, where the node compares adjacent nodes only; a node
     * passed automatically or skipped is looked through, but not where it comes into a join, a
     * node the walk reached from more than one node).
     */
    private static void addPredictedApprovals(Map<String, NodeTempVariable> tempVariableMap, String nodeId,
            List<Long> participants, List<Map<String, String>> infos, Set<String> visited, boolean adjacentOnly) {
        NodeTempVariable variable = tempVariableMap.get(nodeId);
        // Entering an unrecorded node, or one already expanded, ends the branch, which keeps
        // cycles from recursing forever.
        if (variable == null || !visited.add(nodeId)) {
            return;
        }
        for (String preNodeId : variable.getPreNodeIds()) {
            NodeTempVariable pre = tempVariableMap.get(preNodeId);
            // A predecessor counts only when it is an audit task whose recorded audit type is
            // approve, and it is skipped if already expanded.
            if (pre != null && !visited.contains(preNodeId) && "approve".equals(pre.getAuditType())
                    && pre.getCurrentFlowElement() instanceof AuditTask) {
                for (Long assignee : pre.getAssigneeIds()) {
                    Map<String, String> info = new HashMap<>(4);
                    info.put("nodeId", preNodeId);
                    info.put("assigneeId", String.valueOf(assignee));
                    info.put("resultNumber", pre.getDecisionNumber());
                    // Map equality compares contents, so an entry with the same node, person and
                    // decision is not added twice, whether it came from the query or from an
                    // earlier path.
                    if (participants.contains(assignee) && !infos.contains(info)) {
                        infos.add(info);
                    }
                }
            }
            // Without the flag, every predecessor is walked. With it, the walk goes on only
            // through a recorded predecessor with no assignees, and only when the current node has
            // exactly one predecessor. Example: D reached only from C, and C, with no assignees,
            // reached from approval node B with person 7 among the participants: B's approval is
            // added. If D was also reached from another node, the walk stops at D's direct
            // predecessors.
            if (!adjacentOnly || pre != null && pre.getAssigneeIds().isEmpty() && variable.getPreNodeIds().size() == 1) {
                addPredictedApprovals(tempVariableMap, preNodeId, participants, infos, visited, adjacentOnly);
            }
        }
    }
}
