package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EventSubscriptionEntityManager extends EntityManager<EventSubscriptionEntity> {

    /**
     * Lets the execution wait at the activity for the named bill action; the "waitactions" event
     * handler takes the subscription when the action comes.
     */
    default void insertWaitActionsEventSubscription(ExecutionEntity execution, String activityId, String eventName) {
        EventSubscriptionEntity subscription = create();
        subscription.setEventType("waitactions");
        subscription.setEventName(eventName);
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
}
