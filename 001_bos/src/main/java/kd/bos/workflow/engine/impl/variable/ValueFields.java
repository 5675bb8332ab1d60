/*
 * Read-only view of one stored variable: the execution, process instance and task that own it, and
 * its value in typed columns.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * The stored fields of a variable (runtime or history): name, owners and value.
 */
public interface ValueFields {

    String getName();

    Long getExecutionId();

    Long getProcessInstanceId();

    Long getTaskId();

    String getTextValue();

    Long getLongValue();

    Double getDoubleValue();

    Object getValue();
}
