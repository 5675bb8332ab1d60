package kd.bos.workflow.engine.impl.persistence.entity.management;

public final class ManagementConstants {

    public static final SuspensionState ACTIVE = new SuspensionState.SuspensionStateImpl("enable", "active");

    public static final SuspensionState SUSPENDED = new SuspensionState.SuspensionStateImpl("disable", "suspended");

    private ManagementConstants() {
    }
}
