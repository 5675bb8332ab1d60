package kd.bos.workflow.engine;

/**
 * Reads finished and running process history; its calls run as commands through the engine's
 * command executor.
 */
public interface HistoryService {
}
