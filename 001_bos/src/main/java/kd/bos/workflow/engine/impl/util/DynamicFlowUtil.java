/*
 * Decides how a node behaves when its process is moved by a command rather than by normal flow,
 * and whether a node is skipped. Every read goes through getDynamicVariableValue, which prefers
 * the value set for the current command over the stored one. isNextNode ties a dynamic type to one
 * node, so the type counts only at the node that nextNodeId names. extraCurNodeVariablesByDynType
 * carries the type into that node's variables, and the remove method drops it on leaving that
 * node. Other checks cover skip conditions, per-node settings, reject-into-fork skip markers and
 * whether outgoing targets still exist.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.bpmn.behavior.SkipInfo;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import java.util.List;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * Reads how a process is being moved by hand (jumped, rejected, aborted, ...): the dynamic type
 * ("dynType") and the node it goes to ("nextNodeId") given with the command that moved it.
 */
public class DynamicFlowUtil {

    /**
     * Variable names read from the execution; DYNJUMP, DYNREJECT and DYNBACKTOREJECTNODE are
     * values of dynType, and SKIP is a value of executionType.
     */
    private static final String DYNTYPE = "dynType";
    private static final String NEXTNODEID = "nextNodeId";
    private static final String DYNJUMP = "dynJump";
    private static final String DYNREJECT = "dynReject";
    private static final String DYNBACKTOREJECTNODE = "dynBackToRejectNode";
    private static final String EXECUTIONTYPE = "executionType";
    private static final String SKIP = "skip";

    private DynamicFlowUtil() {
    }

    /**
     * The value given with the current command (transient) or else kept on the execution.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getDynamicVariableValue(DelegateExecution execution, String name) {
        // The value given with the current command wins, and the stored variable is read only when
        // no transient value is set.
        Object value = execution.getTransientVariable(name);
        if (value == null) {
            value = execution.getVariable(name);
        }
        // The cast is unchecked, so a mismatched type shows up as ClassCastException where the
        // caller assigns it, as in getDynamicType when dynType is not a String.
        return (T) value;
    }

    public static String getDynamicType(DelegateExecution execution) {
        return getDynamicVariableValue(execution, DYNTYPE);
    }

    /**
     * Whether the execution arrived at the node by a jump to it.
     */
    public static boolean isJumpInCurrentNode(DelegateExecution execution, String activityId) {
        // Both must hold: a jump whose nextNodeId names another node gives false.
        return DYNJUMP.equals(getDynamicType(execution)) && isNextNode(execution, activityId);
    }

    /**
     * Whether the execution arrived at the node by a reject to it.
     */
    public static boolean isRejectInCurrentNode(DelegateExecution execution, String activityId) {
        String type = getDynamicType(execution);
        // Both kinds of reject count the same here.
        return (DYNREJECT.equals(type) || DYNBACKTOREJECTNODE.equals(type)) && isNextNode(execution, activityId);
    }

    private static boolean isNextNode(DelegateExecution execution, String activityId) {
        Object nextNodeId = getDynamicVariableValue(execution, NEXTNODEID);
        // A null activityId gives false, and a nextNodeId stored as something other than a String
        // never equals the id.
        return activityId != null && activityId.equals(nextNodeId);
    }

    /**
     * Whether the current node is being skipped: the execution type given for it is "skip".
     */
    public static boolean isSkipCurNode(DelegateExecution execution) {
        // A null execution gives false instead of an exception, and an absent or different
        // executionType also gives false.
        return execution != null && SKIP.equals(getDynamicVariableValue(execution, EXECUTIONTYPE));
    }

    /**
     * Whether the user-defined listeners of the current node are to be passed over because the node
     * is being skipped.
     */
    public static boolean isSkipCurNodeForListener(DelegateExecution execution) {
        return isSkipCurNode(execution);
    }

    /**
     * The variables to store for the current node: the given ones, plus the dynamic type and next
     * node the previous command left on the execution when they point at this node and the given
     * variables carry no dynamic type of their own.
     */
    public static Map<String, Object> extraCurNodeVariablesByDynType(DelegateExecution execution, Map<String, Object> variables) {
        // When nothing is added, the caller's map is returned as it is, and a null map becomes a
        // new empty HashMap.
        Map<String, Object> result = variables == null ? new HashMap<>() : variables;
        // A dynType already in the given variables wins; the carried type is used only when the
        // carried nextNodeId names the current activity.
        if (result.get(DYNTYPE) == null && isNextNode(execution, execution.getCurrentActivityId())) {
            String type = getDynamicType(execution);
            if (type != null) {
                // The map is copied before writing so the caller's map is unchanged; with
                // variables {a:1}, dynType dynJump and nextNodeId N1 at node N1, the result is
                // {a:1, dynType:dynJump, nextNodeId:N1}, while at N2 the original map comes back.
                result = new HashMap<>(result);
                result.put(DYNTYPE, type);
                result.put(NEXTNODEID, execution.getCurrentActivityId());
            }
        }
        return result;
    }

    /**
     * Drops the dynamic type and next node handed over by the previous node (from the scope that
     * keeps them) once the execution leaves the node they pointed at.
     */
    public static void removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(DelegateExecution execution) {
        // When the variables point at another node they are left for that node; this must run
        // while the current activity is still the node being left.
        if (!isNextNode(execution, execution.getCurrentActivityId())) {
            return;
        }
        // Each name is checked first, so removeVariable is called only for variables that exist.
        if (execution.hasVariable(DYNTYPE)) {
            execution.removeVariable(DYNTYPE);
        }
        if (execution.hasVariable(NEXTNODEID)) {
            execution.removeVariable(NEXTNODEID);
        }
    }

    private static final String DYNNAME = "dynName";

    /**
     * Whether the node is skipped for the task: its skip condition holds.
     */
    public static SkipInfo isSkipTask(UserTask userTask, TaskEntity task, DelegateExecution execution) {
        SkipInfo skipInfo = new SkipInfo();
        ConditionalRuleEntity skipCondition = userTask.getSkipCondition();
        // The condition must be available and true; it is evaluated against the task when one is
        // given, else the execution, under a key built from the node number and "skipCondition".
        if (ConditionUtil.isConditionAvailable(skipCondition) && ConditionUtil.hasTrueCondition(skipCondition,
                task != null ? task : execution, ConditionUtil.getConInstKey(userTask.getNumber(), "skipCondition"))) {
            // If the condition does not hold, the SkipInfo is returned as constructed.
            skipInfo.setSkip(true);
            skipInfo.setSkipReason("SkipCondition");
        }
        return skipInfo;
    }

    /**
     * Name of the variable holding the per-node settings.
     */
    private static final String DYNNODEINFO = "dynNodeInfo";

    /**
     * A setting given with the current command for one node: the "dynNodeInfo" variable holds a
     * JSON object of node id to the node's settings (e.g. priority, skipNodeWithoutPart).
     */
    @SuppressWarnings("unchecked")
    public static Object getDynNodeInfoByAttr(ExecutionEntity execution, String nodeId, String attr) {
        Object dynNodeInfo = getDynamicVariableValue(execution, DYNNODEINFO);
        // An absent setting or a null node id gives null.
        if (dynNodeInfo == null || nodeId == null) {
            return null;
        }
        // A Map is wrapped, and anything else is parsed from its text; with
        // {"N1":{"priority":"high"}}, node N1 and attr priority, the result is "high".
        JSONObject nodeInfos = dynNodeInfo instanceof Map ? new JSONObject((Map<String, Object>) dynNodeInfo)
                : JSON.parseObject(dynNodeInfo.toString());
        // A missing parse result, node entry or attribute gives null.
        JSONObject nodeInfo = nodeInfos == null ? null : nodeInfos.getJSONObject(nodeId);
        return nodeInfo == null ? null : nodeInfo.get(attr);
    }

    private static final String REJECTTOFORKINNERANDSKIP = "rejectToForkInnerAndSkip";

    /**
     * Whether the node is passed over after a reject into a fork branch asked to skip: the process
     * instance keeps "<node>_rejectToForkInnerAndSkip" ("<nodes rejected into>-<rejecting node>")
     * for the nodes rejected into and the nodes after them; every node but those rejected into and
     * the rejecting node, where the skip stops, is skipped, unless the current action is itself a
     * reject.
     */
    public static boolean skipRejectInnerAfterNode(ExecutionEntity execution, FlowNode flowNode, boolean isReject) {
        // A reject action is never skipped by this rule; without an execution or process instance
        // the result is false.
        if (isReject || execution == null || execution.getProcessInstance() == null) {
            return false;
        }
        // The key is the node id plus "_" and the suffix, for example
        // "E_rejectToForkInnerAndSkip", and it is read from the process instance.
        Object rejectInnerInfo = execution.getProcessInstance()
                .getVariable(String.format("%s_%s", flowNode.getId(), REJECTTOFORKINNERANDSKIP));
        if (rejectInnerInfo == null || WfUtils.isEmpty(rejectInnerInfo.toString())) {
            return false;
        }
        // String.split drops trailing empty parts, so "B,C-" yields one part.
        String[] nodes = rejectInnerInfo.toString().split("\\-");
        // && binds tighter than ||, so the node is skipped when there is no second part, or else
        // when it is neither the rejecting node nor in the list; with "B,C-D", E gives true, D and
        // C give false, and "B" alone gives true.
        return nodes.length < 2 || !flowNode.getId().equals(nodes[1])
                && !Arrays.asList(nodes[0].split(",")).contains(flowNode.getId());
    }

    /**
     * Whether the nodes after the execution's current node were taken out of its process: the node
     * has outgoing flows and none of them leads to a node still in the model.
     */
    public static boolean isNextNodeTerminate(ExecutionEntity execution) {
        // A current element that is not a FlowNode, null included, gives false.
        FlowElement current = execution.getCurrentFlowElement();
        if (!(current instanceof FlowNode)) {
            return false;
        }
        List<SequenceFlow> outgoing = ((FlowNode) current).getOutgoingFlows();
        // A node without outgoing flows is not treated as having lost its next nodes.
        if (outgoing == null || outgoing.isEmpty()) {
            return false;
        }
        for (SequenceFlow flow : outgoing) {
            // Each target is looked up by id in the instance's process definition, and finding any
            // one of them returns false.
            if (ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId(), flow.getTargetRef()) != null) {
                return false;
            }
        }
        return true;
    }




}
