package kd.bos.workflow.engine.task;

/**
 * An open task of a running process.
 */
public interface Task extends TaskInfo {
}
