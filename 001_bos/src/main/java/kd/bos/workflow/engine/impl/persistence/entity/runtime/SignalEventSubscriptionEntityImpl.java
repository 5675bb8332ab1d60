/*
 * Keeps a signal subscription's configuration and version in its row. Whether the subscription is
 * global is worked out from the configuration each time it is asked.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class SignalEventSubscriptionEntityImpl extends EventSubscriptionEntityImpl implements SignalEventSubscriptionEntity {

    public SignalEventSubscriptionEntityImpl() {
        // A new subscription is marked as a signal one here; the row constructor below keeps
        // whatever event type its row already has.
        setEventType(EVENT_TYPE);
    }

    public SignalEventSubscriptionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "configuration")
    public String getConfiguration() {
        return dynamicObject.getString("configuration");
    }

    @Override
    public void setConfiguration(String configuration) {
        dynamicObject.set("configuration", configuration);
    }

    @Override
    @SimplePropertyAttribute(name = "version")
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    public boolean isGlobalScoped() {
        // For example, a configuration of null or "" gives true, and only exactly
        // "processInstance" gives false.
        return !CONFIGURATION_SCOPE_PROCESS_INSTANCE.equals(getConfiguration());
    }
}
