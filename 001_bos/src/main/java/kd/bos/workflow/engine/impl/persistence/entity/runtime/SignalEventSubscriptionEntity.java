/*
 * Describes a signal subscription, which adds a configuration string, a version string and a scope
 * test to a general event subscription.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * A subscription to a signal: global (any thrower reaches it) unless its configuration scopes it
 * to its process instance; a signal start event's subscription carries the start event's version.
 */
public interface SignalEventSubscriptionEntity extends EventSubscriptionEntity {

    String EVENT_TYPE = "signal";

    /**
     * Only this exact value makes a subscription instance-scoped; null or any other value counts
     * as global.
     */
    String CONFIGURATION_SCOPE_PROCESS_INSTANCE = "processInstance";

    String getConfiguration();

    void setConfiguration(String configuration);

    String getVersion();

    void setVersion(String version);

    boolean isGlobalScoped();
}
