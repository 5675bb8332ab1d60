/*
 * Reads a link's type and the user, task and instance it ties together.
 */
package kd.bos.workflow.engine.task;

/**
 * A user's part in a running task or process instance (participant, coordinator, ...).
 */
public interface IdentityLink {

    String getType();

    Long getUserId();

    Long getTaskId();

    Long getProcessInstanceId();
}
