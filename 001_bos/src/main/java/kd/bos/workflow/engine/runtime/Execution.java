/*
 * Exposes nothing about an execution but its id.
 */
package kd.bos.workflow.engine.runtime;

/**
 * A path of execution of a running process instance.
 */
public interface Execution {

    Long getId();
}
