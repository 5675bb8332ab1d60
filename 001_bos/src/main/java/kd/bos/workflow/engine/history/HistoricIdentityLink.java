/*
 * Read-only accessors for one stored link: its type and the user, task, instance and definition
 * ids.
 */
package kd.bos.workflow.engine.history;

/**
 * A past link of a user to a task or process instance (participant, owner, ...).
 */
public interface HistoricIdentityLink {
    String getType();

    Long getUserId();

    Long getTaskId();

    Long getProcessInstanceId();

    Long getProcessDefId();
}
