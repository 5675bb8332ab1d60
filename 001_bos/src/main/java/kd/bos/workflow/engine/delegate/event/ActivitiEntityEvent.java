/*
 * Adds to the base event the entity it concerns, typed as Object, so callers cast.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * An event about one entity (a task, a job, ...).
 */
public interface ActivitiEntityEvent extends ActivitiEvent {
    Object getEntity();
}
