package kd.bos.workflow.engine.history;

/**
 * A user's part in a task or process instance, as kept in the history.
 */
public interface HistoricIdentityLink {

    String getType();

    Long getUserId();

    Long getTaskId();

    Long getProcessInstanceId();

    Long getProcessDefId();
}
