/*
 * The participant hooks come as overloads. The form taking an execution, participant and bill
 * defers to calcUserIds(execution). The forms marked with EntityNumberParam ignore the others and
 * each return a fresh empty list, so a plugin must override the exact overload the caller uses.
 */
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;

/**
 * A workflow plugin: the process calls these hooks by name (see ExternalInterfaceUtil). A plugin
 * overrides the hooks it serves; the others add no participants, keep the given ones, let the
 * condition pass and do nothing on events or on an automatic node passed (forward) or withdrawn.
 */
public interface IWorkflowPlugin {

    default List<Long> calcUserIds(AgentExecution execution) {
        // Returns a new mutable list on each call, so callers may add to it.
        return new ArrayList<>();
    }

    default List<Long> calcUserIds(AgentExecution execution, DynamicObject participant, DynamicObject bill) {
        // Ignores the participant and the bill, so overriding only the one-argument form covers
        // this call as well.
        return calcUserIds(execution);
    }

    default List<Long> calcUserIds(DynamicObject participant, @EntityNumberParam String entityNumber,
            DynamicObject bill) {
        return new ArrayList<>();
    }

    default List<Long> calcUserIds(DynamicObject participant, @EntityNumberParam String entityNumber,
            String businessKey) {
        return new ArrayList<>();
    }

    default List<Long> filterParticipant(AgentExecution execution, List<Long> userIds) {
        // Returns the same list it was given, not a copy.
        return userIds;
    }

    default boolean hasTrueCondition(AgentExecution execution) {
        // Because the default is true, a plugin without its own condition never blocks the flow.
        return true;
    }

    default void notify(AgentExecution execution) {
    }

    default void notifyByWithdraw(AgentExecution execution) {
    }

    default void forward(AgentExecution execution) {
    }

    default void withdraw(AgentExecution execution) {
    }

    default void afterHandleTask(AgentTask task, String evtName, Map<String, Object> executeParam) {
    }
}
