/*
 * The no-argument constructor stamps EVENT_TYPE, while the DynamicObject constructor keeps
 * whatever event type the wrapped record already holds.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class CompensateEventSubscriptionEntityImpl extends EventSubscriptionEntityImpl
        implements CompensateEventSubscriptionEntity {

    public CompensateEventSubscriptionEntityImpl() {
        setEventType(EVENT_TYPE);
    }

    public CompensateEventSubscriptionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
