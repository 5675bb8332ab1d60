/*
 * Declares event subscription storage and adds default methods that create and find subscriptions
 * through the generic create, insert and query methods. A waiting activity creates a subscription
 * from its execution, copying the execution's ids and business key. Later a finder selects
 * subscriptions by event type and name, plus a process instance, execution, activity, bill or
 * version, and eventReceived hands a found one to its handler. The signal and compensate finders
 * wrap each loaded DynamicObject in the matching subtype so callers get that view. The
 * business-trace lookup first reads wf_execution directly through QueryServiceHelper to learn
 * which process instances are involved.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.ArrayList;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public interface EventSubscriptionEntityManager extends EntityManager<EventSubscriptionEntity> {

    /**
     * Lets the execution wait at the activity for the named bill action; the "waitactions" event
     * handler takes the subscription when the action comes.
     */
    default void insertWaitActionsEventSubscription(ExecutionEntity execution, String activityId, String eventName) {
        // Only fixes the event type; any other event type goes through insertWaitEventSubscription
        // directly.
        insertWaitEventSubscription("waitactions", execution, activityId, eventName);
    }

    /** Lets the execution wait at the activity for the named event; the event type's handler takes the subscription. */
    default void insertWaitEventSubscription(String eventType, ExecutionEntity execution, String activityId, String eventName) {
        // The subscription is filled completely before the single insert call at the end.
        EventSubscriptionEntity subscription = create();
        subscription.setEventType(eventType);
        subscription.setEventName(eventName);
        // The execution's own id becomes the waiting execution. Its process instance, definition
        // and business key are copied so that finders can match on them without loading the
        // execution.
        subscription.setExecutionId(execution.getId());
        subscription.setProcessInstanceId(execution.getProcessInstanceId());
        subscription.setProcessDefinitionId(execution.getProcessDefinitionId());
        subscription.setActivityId(activityId);
        subscription.setBusinesskey(execution.getBusinessKey());
        insert(subscription);
    }

    /**
     * The message event subscriptions (of event subprocesses) that wait for the operation on the
     * bill.
     */
    default List<EventSubscriptionEntity> findMessageEventSubscriptionsByBusinessKey(String businessKey, String operation) {
        // The event type is fixed to message. The business key and the operation are matched
        // against the businesskey and eventname columns, passed to the builder as given.
        EntityQueryBuilder<EventSubscriptionEntity> queryBuilder = createQueryBuilder()
                .addFilter("eventtype", "message")
                .addFilter("businesskey", businessKey)
                .addFilter("eventname", operation);
        return findByQueryBuilder(queryBuilder);
    }

    /**
     * Hands the event to the subscription's waiting execution or start event, with the payload as
     * variables.
     */
    void eventReceived(EventSubscriptionEntity subscription, Map<String, Object> payload, boolean processASync);

    /**
     * The signal subscriptions for the signal name; with a version, only those of that version.
     */
    default List<EventSubscriptionEntity> findSignalEventSubscriptionsByEventName(String eventName, String version) {
        // A capacity of 3 covers the two fixed filters plus the optional version filter.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("eventtype", "=", SignalEventSubscriptionEntity.EVENT_TYPE));
        filters.add(new QFilter("eventname", "=", eventName));
        // A null or empty version adds no filter, so subscriptions of every version match.
        if (version != null && !version.isEmpty()) {
            filters.add(new QFilter("version", "=", version));
        }
        List<EventSubscriptionEntity> signals = new ArrayList<>();
        // Each result is rebuilt as a SignalEventSubscriptionEntityImpl from its loaded
        // DynamicObject, so callers receive the signal view even though the list is typed as the
        // base interface.
        for (EventSubscriptionEntity subscription : findByQueryFilters(filters.toArray(new QFilter[0]))) {
            signals.add(new SignalEventSubscriptionEntityImpl(subscription.getDynamicObject()));
        }
        return signals;
    }

    /**
     * Finds the signal subscriptions of one execution for the signal name, matching all three
     * filters at once. Each result is rewrapped as in the version-based lookup.
     */
    default List<EventSubscriptionEntity> findSignalEventSubscriptionsByNameAndExecution(String eventName, Long executionId) {
        List<EventSubscriptionEntity> signals = new ArrayList<>();
        for (EventSubscriptionEntity subscription : findByQueryFilters(new QFilter[] {
                new QFilter("eventtype", "=", SignalEventSubscriptionEntity.EVENT_TYPE),
                new QFilter("eventname", "=", eventName), new QFilter("executionid", "=", executionId)})) {
            signals.add(new SignalEventSubscriptionEntityImpl(subscription.getDynamicObject()));
        }
        return signals;
    }

    default List<CompensateEventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(
            Long processInstanceId, String activityId) {
        // Returns the compensate wrappers typed as such. The business-key variant below returns
        // the same wrappers under the base interface.
        List<CompensateEventSubscriptionEntity> compensates = new ArrayList<>();
        for (EventSubscriptionEntity subscription : findByQueryFilters(new QFilter[] {
                new QFilter("eventtype", "=", CompensateEventSubscriptionEntity.EVENT_TYPE),
                new QFilter("processinstanceid", "=", processInstanceId), new QFilter("activityid", "=", activityId)})) {
            compensates.add(new CompensateEventSubscriptionEntityImpl(subscription.getDynamicObject()));
        }
        return compensates;
    }

    /**
     * The compensate subscriptions at the activity for the given bills.
     */
    default List<EventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdPksAndActivityId(
            Long processInstanceId, List<String> businessKeys, String activityId) {
        // Uses the same wrapping as the single-activity lookup. The business keys are matched with
        // an in filter alongside the process instance and activity.
        List<EventSubscriptionEntity> compensates = new ArrayList<>();
        for (EventSubscriptionEntity subscription : findByQueryFilters(new QFilter[] {
                new QFilter("eventtype", "=", CompensateEventSubscriptionEntity.EVENT_TYPE),
                new QFilter("processinstanceid", "=", processInstanceId), new QFilter("activityid", "=", activityId),
                new QFilter("businesskey", "in", businessKeys)})) {
            compensates.add(new CompensateEventSubscriptionEntityImpl(subscription.getDynamicObject()));
        }
        return compensates;
    }

    default List<EventSubscriptionEntity> findEventSubscriptionsByNameAndProcessInstanceId(String eventType,
            String eventName, Long processInstanceId) {
        // No rewrapping happens here, so subscriptions of any type come back in the form the base
        // finder builds, and the caller chooses the type.
        return findByQueryFilters(new QFilter[] {new QFilter("eventtype", "=", eventType),
                new QFilter("eventname", "=", eventName), new QFilter("processinstanceid", "=", processInstanceId)});
    }

    /**
     * The subscriptions of the type and name whose process instances carry the business trace
     * number.
     */
    default List<EventSubscriptionEntity> findEventSubscriptionsByNameAndBizTraceNo(String eventType,
            String eventName, String bizTraceNo) {
        // Collects the distinct process instance ids of the wf_execution rows that carry the trace
        // number, keeping them in first-seen order.
        List<Long> processInstanceIds = new ArrayList<>();
        for (DynamicObject execution : QueryServiceHelper.query("wf_execution", "processinstanceid",
                new QFilter[] {new QFilter("biztraceno", "=", bizTraceNo)})) {
            Long processInstanceId = execution.getLong("processinstanceid");
            // Keeps each id once. For example, rows with instances 7, 7 and 9 give the list [7,
            // 9].
            if (!processInstanceIds.contains(processInstanceId)) {
                processInstanceIds.add(processInstanceId);
            }
        }
        // When no instance carries the trace number, returns an empty list instead of querying
        // with an empty in filter.
        if (processInstanceIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The type and name must match, and the process instance must be one of those collected
        // above.
        return findByQueryFilters(new QFilter[] {new QFilter("eventtype", "=", eventType),
                new QFilter("eventname", "=", eventName), new QFilter("processinstanceid", "in", processInstanceIds)});
    }

}
