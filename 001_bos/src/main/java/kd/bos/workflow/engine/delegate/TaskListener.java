/*
 * Only notify must be implemented. The two withdrawal hooks have defaults, so a plain listener
 * still compiles.
 */
package kd.bos.workflow.engine.delegate;

import kd.bos.workflow.api.AgentTask;

/**
 * Reacts to an event of a task (created, assigned, completed, ...) it is registered for on a node.
 */
public interface TaskListener extends BaseTaskListener {

    /**
     * Called with the task for each event the listener is registered for.
     */
    void notify(AgentTask task);

    /** A listener that keeps no state of its own has nothing to undo on a withdraw. */
    default void notifyByWithdraw(AgentTask task) {
    }

    /** Whether the task may be withdrawn; a listener that does not say so does not stop it. */
    default boolean canWithdraw(AgentTask task) {
        return true;
    }
}
