package kd.bos.workflow.engine.impl.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.behavior.SkipInfo;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Reads how a process is being moved by hand (jumped, rejected, aborted, ...): the dynamic type
 * ("dynType") and the node it goes to ("nextNodeId") given with the command that moved it.
 */
public class DynamicFlowUtil {

    private static final String DYNTYPE = "dynType";
    private static final String NEXTNODEID = "nextNodeId";
    private static final String DYNJUMP = "dynJump";
    private static final String DYNREJECT = "dynReject";
    private static final String DYNBACKTOREJECTNODE = "dynBackToRejectNode";
    private static final String DYNNAME = "dynName";

    private DynamicFlowUtil() {
    }

    /**
     * The value given with the current command (transient) or else kept on the execution.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getDynamicVariableValue(DelegateExecution execution, String name) {
        Object value = execution.getTransientVariable(name);
        if (value == null) {
            value = execution.getVariable(name);
        }
        return (T) value;
    }

    public static String getDynamicType(DelegateExecution execution) {
        return getDynamicVariableValue(execution, DYNTYPE);
    }

    /**
     * Whether the execution arrived at the node by a jump to it.
     */
    public static boolean isJumpInCurrentNode(DelegateExecution execution, String activityId) {
        return DYNJUMP.equals(getDynamicType(execution)) && isNextNode(execution, activityId);
    }

    /**
     * Whether the execution arrived at the node by a reject to it.
     */
    public static boolean isRejectInCurrentNode(DelegateExecution execution, String activityId) {
        String type = getDynamicType(execution);
        return (DYNREJECT.equals(type) || DYNBACKTOREJECTNODE.equals(type)) && isNextNode(execution, activityId);
    }

    private static boolean isNextNode(DelegateExecution execution, String activityId) {
        Object nextNodeId = getDynamicVariableValue(execution, NEXTNODEID);
        return activityId != null && activityId.equals(nextNodeId);
    }

    /**
     * Takes the variables that move the process by hand (type, target node, name) out of the
     * variables of a completion and gives them to the execution for the current command only, so
     * that they steer leaving this node and are not kept as process variables.
     */
    public static Map<String, Object> extraCurNodeVariablesByDynType(DelegateExecution execution,
            Map<String, Object> variables) {
        if (execution == null || variables == null || variables.get(DYNTYPE) == null) {
            return variables;
        }
        Map<String, Object> rest = new HashMap<>(variables);
        for (String name : new String[] {DYNTYPE, NEXTNODEID, DYNNAME}) {
            if (rest.containsKey(name)) {
                execution.setTransientVariable(name, rest.remove(name));
            }
        }
        return rest;
    }

    /**
     * Whether the node is skipped for the task: its skip condition holds.
     */
    public static SkipInfo isSkipTask(UserTask userTask, TaskEntity task, DelegateExecution execution) {
        SkipInfo skipInfo = new SkipInfo();
        String skipCondition = userTask.getSkipCondition();
        if (WfUtils.isNotEmpty(skipCondition) && ConditionUtil.hasTrueCondition(skipCondition,
                task != null ? task : execution, ConditionUtil.getConInstKey(userTask.getNumber(), "skipCondition"))) {
            skipInfo.setSkip(true);
            skipInfo.setSkipReason("SkipCondition");
        }
        return skipInfo;
    }
}
