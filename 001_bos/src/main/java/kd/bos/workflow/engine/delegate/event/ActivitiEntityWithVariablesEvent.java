/*
 * Extends the entity event with a variable map of unspecified key and value types and a
 * local-scope flag.
 */
package kd.bos.workflow.engine.delegate.event;

import java.util.Map;

/**
 * An entity event that carries the variables given with it (for example on completing a task),
 * and whether they were meant for the local scope only.
 */
public interface ActivitiEntityWithVariablesEvent extends ActivitiEntityEvent {

    Map<?, ?> getVariables();

    boolean isLocalScope();
}
