/*
 * Exposes only the id by which a stored model is found.
 */
package kd.bos.workflow.engine.repository;

/**
 * A process model as the designer keeps it (its stored form is the model entity).
 */
public interface Model {

    Long getId();
}
