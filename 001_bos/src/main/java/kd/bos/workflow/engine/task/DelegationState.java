package kd.bos.workflow.engine.task;

/**
 * The state of a delegated task: the delegate still has to handle it (PENDING), or has handled it
 * and handed it back to its owner (RESOLVED). A task keeps the name as its delegation state.
 */
public enum DelegationState {
    PENDING,
    RESOLVED
}
