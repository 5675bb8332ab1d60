/*
 * Task keeps delegation state as a String rather than this enum.
 */
package kd.bos.workflow.engine.task;

/**
 * Where a delegated task stands: handed to the delegate and not handed back yet (pending).
 */
public enum DelegationState {
    PENDING
}
