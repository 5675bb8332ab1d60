package kd.bos.workflow.engine.impl.persistence.entity.runtime;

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
}
