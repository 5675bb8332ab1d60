package kd.bos.workflow.engine;

/**
 * Engine administration; its calls run as commands through the engine's command executor.
 */
public interface ManagementService {
}
