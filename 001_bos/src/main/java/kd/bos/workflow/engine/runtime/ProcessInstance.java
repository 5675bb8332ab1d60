/*
 * Exposes only a process instance's id.
 */
package kd.bos.workflow.engine.runtime;

/**
 * A running process instance.
 */
public interface ProcessInstance {

    Long getId();
}
