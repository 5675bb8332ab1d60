/*
 * Contract for handlers chosen by subscription type. getEventHandlerType names the type served,
 * and handleEvent receives the subscription, its payload and the command context.
 */
package kd.bos.workflow.engine.impl.event;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

/**
 * Handles an event received for an event subscription of one type (the execution that waits on
 * it goes on).
 */
public interface EventHandler {

    String getEventHandlerType();

    void handleEvent(EventSubscriptionEntity eventSubscription, Object payload, CommandContext commandContext);
}
