/*
 * Single static entry point that starts compensation. It resolves the node of the first
 * subscription and gathers business keys and subscription ids from all subscriptions. It then
 * creates a child execution of the process instance at that node and plans it on the agenda.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CompensateEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Throws compensation within the process instance of an execution.
 */
public class ScopeUtil {

    private ScopeUtil() {
    }

    /**
     * Starts the compensation node the subscriptions wait at, in a new execution under the process
     * instance: it carries the given variables and, as local variables, the bills to compensate
     * ("batchCompensateBusinesskey") and the subscriptions taken ("batchCompensateEventSubsId"),
     * both comma separated; the compensation node reads them when it ends. The subscriptions must
     * all wait at the same node.
     */
    public static ExecutionEntity throwCompensationEvent(List<CompensateEventSubscriptionEntity> eventSubscriptions,
            ExecutionEntity execution, boolean async, Map<String, Object> variables) {
        // Null or empty input plans nothing and returns null, so callers must handle a null
        // execution.
        if (eventSubscriptions == null || eventSubscriptions.isEmpty()) {
            return null;
        }
        CommandContext commandContext = Context.getCommandContext();
        // Only the first subscription's activity id is read, which is why all subscriptions must
        // wait at one node.
        String activityId = eventSubscriptions.get(0).getActivityId();
        FlowElement compensateNode = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId(), activityId);

        // The LinkedHashSet drops repeated business keys while keeping first-seen order, so keys
        // A, B, A give "A,B"; ids go into a list, so every subscription id is listed.
        Set<String> businessKeys = new LinkedHashSet<>();
        List<Long> subscriptionIds = new ArrayList<>(eventSubscriptions.size());
        for (CompensateEventSubscriptionEntity subscription : eventSubscriptions) {
            businessKeys.add(subscription.getBusinesskey());
            subscriptionIds.add(subscription.getId());
        }

        // The new execution hangs under the process instance, not under the given execution, so it
        // is a direct child of the instance.
        ExecutionEntity compensatingExecution = commandContext.getExecutionEntityManager()
                .createChildExecution(execution.getProcessInstance());
        compensatingExecution.setCurrentFlowElement(compensateNode);
        // The given variables are set first, so the two batch variables below overwrite any entry
        // with the same name.
        if (variables != null) {
            compensatingExecution.setVariablesLocal(variables);
        }
        compensatingExecution.setVariableLocal("batchCompensateBusinesskey", WfUtils.listToString(businessKeys, ","));
        compensatingExecution.setVariableLocal("batchCompensateEventSubsId", WfUtils.listToString(subscriptionIds, ","));
        commandContext.getAgenda().planContinueProcessOperation(compensatingExecution, !async);
        return compensatingExecution;
    }
}
