/*
 * Static helpers for the fork and join bookkeeping kept in local variables of the process instance
 * execution. Names are built from the fork node's number, falling back to its id, and the fork's
 * cycle, so each pass through a fork gets fresh keys. Callers first read or raise the cycle and
 * then use it to address the reject key and the branch results. The join values are keyed by a
 * join flag the callers build. Each get returns null until set, and each remove clears the value.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * What a process instance keeps of its forks, as variables of the instance named after the fork
 * node's number: how often the flow passed the fork ("<number>_forkNodeEnterCycle"), the node a
 * reject inside a cycle of the fork goes back to ("<number>_<cycle>_forkRejectKey") and the
 * result of each branch in a cycle. A join entered from a fork keeps, under its join flag
 * ("<fork id>$<cycle>$<join id>"), how many branches should arrive, how many arrived and the
 * execution that arrived first.
 */
public class ForkJoinUtils {

    /**
     * Suffixes of the variable names; changing one hides values already stored under the old name.
     */
    private static final String ENTERCYCLE = "forkNodeEnterCycle";
    private static final String REJECTKEY = "forkRejectKey";
    private static final String ITEMFORKRESULT = "itemForkResult";
    private static final String NOOFSHOULDSURVIVE = "noOfShouldSurvive";
    private static final String NOOFARRIVED = "noOfArrived";
    private static final String FIRSTENTERJOINEXECUTION = "firstEnterJoinExecution";

    private ForkJoinUtils() {
    }

    public static boolean isForkNode(FlowNode flowNode) {
        // A null node, or a fork flag that is null or false, counts as no fork.
        return flowNode != null && Boolean.TRUE.equals(flowNode.getFork());
    }

    public static boolean isJoinNode(FlowNode flowNode) {
        return flowNode != null && Boolean.TRUE.equals(flowNode.getJoin());
    }

    /**
     * The number of the node in the instance's process; the node id when the process lacks it.
     */
    public static String getNumber(String nodeId, ExecutionEntity proinst) {
        // For example, node "n1" numbered "F01" gives "F01"; with no process, no element or an
        // empty number, "n1" is returned.
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(proinst.getProcessDefinitionId(),
                proinst.getProcessInstanceId());
        FlowElement element = process == null ? null : process.getFlowElement(nodeId);
        return element == null || WfUtils.isEmpty(element.getNumber()) ? nodeId : element.getNumber();
    }

    /**
     * How often the flow passed the fork so far; 0 when never.
     */
    public static int getEnterForkCycle(String forkNodeId, ExecutionEntity proinst) {
        Object cycle = proinst.getVariableLocal(getNumber(forkNodeId, proinst) + "_" + ENTERCYCLE);
        // A missing or empty value gives 0; a stored 2 gives 2. A value that is not a number makes
        // parseInt throw.
        return WfUtils.isEmptyString(cycle) ? 0 : Integer.parseInt(String.valueOf(cycle));
    }

    /** Counts one more pass of the flow through the fork; returns the cycle that pass begins. */
    public static int addEnterForkCycle(String forkNodeId, ExecutionEntity proinst) {
        // With 2 stored, 3 is written and returned.
        int cycle = getEnterForkCycle(forkNodeId, proinst) + 1;
        proinst.setVariableLocal(getNumber(forkNodeId, proinst) + "_" + ENTERCYCLE, cycle);
        return cycle;
    }

    public static String getJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst) {
        Object key = proinst.getVariableLocal(rejectKeyName(forkNodeId, cycle, proinst));
        // The stored value is returned as its string form.
        return key == null ? null : String.valueOf(key);
    }

    public static void setJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst, String rejectKey) {
        proinst.setVariableLocal(rejectKeyName(forkNodeId, cycle, proinst), rejectKey);
    }

    public static void removeJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst) {
        proinst.removeVariableLocal(rejectKeyName(forkNodeId, cycle, proinst));
    }

    /**
     * The result ("approve", "reject", ...) of the branch starting at the node in the given cycle
     * of the fork; null when the branch has none.
     */
    public static String getItemForkResult(String forkNodeId, String forkFirstNodeId, int cycle,
            ExecutionEntity proinst) {
        Object result = proinst.getVariableLocal(itemForkResultName(forkNodeId, forkFirstNodeId, cycle, proinst));
        return result == null ? null : String.valueOf(result);
    }

    /**
     * The node inside a fork was decided: its result is the result of its branch (the one the
     * fork's flow to the branch's first node leads to) in the fork's current cycle.
     */
    public static void setItemForkResult(ExecutionEntity execution, String nodeId, String result) {
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId());
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        NodeForkJoinModel model = models.get(nodeId);
        // A node without a model, or whose model names no latest fork, records nothing.
        if (model == null || WfUtils.isEmpty(model.getLatestForkNode())) {
            return;
        }
        ExecutionEntity proinst = execution.getProcessInstance();
        String forkNodeId = model.getLatestForkNode();
        // Each outgoing flow of the fork leads to a branch's first node. The decided node belongs
        // to that branch when its fork structure equals the first node's, or continues it after a
        // "$". For example, "F$1$2" matches "F$1", but "F$10" does not.
        for (SequenceFlow flow : ((FlowNode) process.getFlowElement(forkNodeId)).getOutgoingFlows()) {
            NodeForkJoinModel first = models.get(flow.getTargetRef());
            if (first != null && (model.getForkStructure().equals(first.getForkStructure())
                    || model.getForkStructure().startsWith(first.getForkStructure() + "$"))) {
                // The result is written under the fork's current cycle, so results of earlier
                // passes stay apart.
                proinst.setVariableLocal(itemForkResultName(forkNodeId, flow.getTargetRef(),
                        getEnterForkCycle(forkNodeId, proinst), proinst), result);
            }
        }
    }

    private static String itemForkResultName(String forkNodeId, String forkFirstNodeId, int cycle,
            ExecutionEntity proinst) {
        // For example, fork "F01", cycle 2 and first node "U03" give "F01_2_U03_itemForkResult".
        return String.format("%s_%s_%s_%s", getNumber(forkNodeId, proinst), cycle, getNumber(forkFirstNodeId, proinst),
                ITEMFORKRESULT);
    }

    private static String rejectKeyName(String forkNodeId, int cycle, ExecutionEntity proinst) {
        // For example, fork "F01" in cycle 2 gives "F01_2_forkRejectKey".
        return String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, REJECTKEY);
    }

    /** How many branches should arrive at the join; null when not yet known. */
    public static Object getNoOfShouldSurvive(String joinFlag, ExecutionEntity proinst) {
        // Returned as a plain Object, so the caller converts it; the name is the join flag
        // followed by "_noOfShouldSurvive".
        return proinst.getVariableLocal(joinFlag + "_" + NOOFSHOULDSURVIVE);
    }

    public static void setNoOfShouldSurvive(String joinFlag, ExecutionEntity proinst, int noOfShouldSurvive) {
        proinst.setVariableLocal(joinFlag + "_" + NOOFSHOULDSURVIVE, noOfShouldSurvive);
    }

    public static void removeNoOfShouldSurvive(String joinFlag, ExecutionEntity proinst) {
        proinst.removeVariableLocal(joinFlag + "_" + NOOFSHOULDSURVIVE);
    }

    /** How many branches arrived at the join; null when none. */
    public static Object getNoOfArrived(String joinFlag, ExecutionEntity proinst) {
        return proinst.getVariableLocal(joinFlag + "_" + NOOFARRIVED);
    }

    public static void setNoOfArrived(String joinFlag, ExecutionEntity proinst, int noOfArrived) {
        proinst.setVariableLocal(joinFlag + "_" + NOOFARRIVED, noOfArrived);
    }

    public static void removeNoOfArrived(String joinFlag, ExecutionEntity proinst) {
        proinst.removeVariableLocal(joinFlag + "_" + NOOFARRIVED);
    }

    /** The id of the execution that arrived at the join first; null when none. */
    public static Object getFirstEnterJoinExecution(String joinFlag, ExecutionEntity proinst) {
        return proinst.getVariableLocal(joinFlag + "_" + FIRSTENTERJOINEXECUTION);
    }

    public static void setFirstEnterJoinExecution(String joinFlag, ExecutionEntity proinst, Long executionId) {
        // The execution id is kept as a Long, and the getter returns it as an Object.
        proinst.setVariableLocal(joinFlag + "_" + FIRSTENTERJOINEXECUTION, executionId);
    }

    public static void removeFirstEnterJoinExecution(String joinFlag, ExecutionEntity proinst) {
        proinst.removeVariableLocal(joinFlag + "_" + FIRSTENTERJOINEXECUTION);
    }
}
