/*
 * Supports a wait node that waits for an event. It builds the name of the transient variable that
 * carries the event's parameters, and it evaluates the node's condition against the event data.
 * hasTrueEventCondition puts the data on the execution, asks ConditionUtil to evaluate, and
 * removes the data in a finally block, so the variables exist only for that one evaluation.
 */
package kd.bos.workflow.engine.event.util;

import java.util.Map;

import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * The event a wait node waits for: the variable its event parameters are put under and its
 * condition.
 */
public class WaitEventUtil {

    private WaitEventUtil() {
    }

    public static String getEventParamsVariableKey(WaitTask waitTask) {
        TimingModel timingModel = waitTask.getTimingModel();
        // With no timing model the event becomes null, which String.format writes as "null". For
        // example, node "wait1" gives "wait1_null_params".
        return getEventParamsVariableKey(waitTask.getId(), timingModel == null ? null : timingModel.getEvent());
    }

    /** The variable the parameters of the event are put under while the node's condition runs. */
    public static String getEventParamsVariableKey(String activityId, String event) {
        // For example, activity "wait1" and event "evt" give "wait1_evt_params".
        return String.format("%s_%s_params", activityId, event);
    }

    /**
     * Whether the wait node's condition holds for the event data: its "params" and "eventParams"
     * are visible to the condition as transient variables while it runs. No condition always holds.
     */
    public static boolean hasTrueEventCondition(WaitTask waitTask, ExecutionEntity execution, Map<String, Object> data) {
        TimingModel timingModel = waitTask.getTimingModel();
        ConditionalRuleEntity condition = timingModel == null ? null : timingModel.getCondition();
        if (condition == null) {
            return true;
        }
        // params goes under the key built from the node and its event, while eventParams goes
        // under a fixed name.
        String variableKey = getEventParamsVariableKey(waitTask);
        Object params = data == null ? null : data.get("params");
        Object eventParams = data == null ? null : data.get("eventParams");
        // Only the variables that were actually set are removed afterwards. The removal runs even
        // when the evaluation throws, so none of them stay on the execution for later steps.
        try {
            if (params != null) {
                execution.setTransientVariable(variableKey, params);
            }
            if (eventParams != null) {
                execution.setTransientVariable("eventParams", eventParams);
            }
            // The instance key is built from the node id and the fixed tag EVENT-WAIT-CONDITION.
            return ConditionUtil.hasTrueCondition(condition, execution,
                    ConditionUtil.getConInstKey(waitTask.getId(), "EVENT-WAIT-CONDITION"));
        } finally {
            if (params != null) {
                execution.removeTransientVariable(variableKey);
            }
            if (eventParams != null) {
                execution.removeTransientVariable("eventParams");
            }
        }
    }
}
