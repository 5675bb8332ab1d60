/*
 * Holds the two shared suspension states, built from "1", "active" and "2", "suspended"; the class
 * cannot be instantiated.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

public final class ManagementConstants {

    public static final SuspensionState ACTIVE = new SuspensionState.SuspensionStateImpl("1", "active");

    public static final SuspensionState SUSPENDED = new SuspensionState.SuspensionStateImpl("2", "suspended");

    private ManagementConstants() {
    }
}
