/*
 * Reads a job's process, bill, node and remaining retries; ExecuteJob extends it.
 */
package kd.bos.workflow.engine.runtime;

/**
 * A job of a process: the execution's process and node it runs for and how often it may still be
 * retried.
 */
public interface Job {

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    String getBusinessKey();

    String getEntityNumber();

    String getElementId();

    int getRetries();
}
