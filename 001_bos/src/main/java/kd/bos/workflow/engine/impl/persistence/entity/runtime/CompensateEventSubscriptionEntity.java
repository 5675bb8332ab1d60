/*
 * Marks event subscriptions of the compensate kind; EVENT_TYPE is the value stored as their event
 * type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * A subscription that lets a completed activity be compensated for the bill it handled.
 */
public interface CompensateEventSubscriptionEntity extends EventSubscriptionEntity {

    String EVENT_TYPE = "compensate";
}
