package kd.bos.workflow.engine.task;

/**
 * The state of a delegated task; a task keeps the name as its delegation state. PENDING: the
 * delegate still has to handle it.
 */
public enum DelegationState {
    PENDING
}
