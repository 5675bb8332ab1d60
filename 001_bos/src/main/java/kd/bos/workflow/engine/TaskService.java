package kd.bos.workflow.engine;

/**
 * Work on user tasks; its calls run as commands through the engine's command executor.
 */
public interface TaskService {
}
