/*
 * Exposes only an attachment's id.
 */
package kd.bos.workflow.engine.task;

/**
 * A file attached to a task of a process instance.
 */
public interface Attachment {

    Long getId();
}
