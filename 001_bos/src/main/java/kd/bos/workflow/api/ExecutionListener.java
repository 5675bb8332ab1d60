/*
 * Defines the node listener contract; the interface extends Serializable, so implementations are
 * Serializable and their non-transient fields must be too for serialization to succeed.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * A listener a process designer puts on a node: it is told when the execution reaches the event
 * it listens to, and when a withdraw takes the execution back.
 */
public interface ExecutionListener extends Serializable {
    void notify(AgentExecution execution);

    /** A listener that keeps no state of its own has nothing to undo on a withdraw. */
    default void notifyByWithdraw(AgentExecution execution) {
    }
}
