package kd.bos.workflow.engine.delegate;

/**
 * Common type of the task listeners a listener factory makes for a node.
 */
public interface BaseTaskListener {
}
