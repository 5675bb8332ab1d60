package kd.bos.workflow.engine.task;

/**
 * A task as the services hand it out. Smallest form for the task handle context; the engine's
 * full type replaces it.
 */
public interface TaskInfo {
}
