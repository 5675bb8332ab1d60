/*
 * One method, called with a held entity and the query's parameter object; generic, so each matcher
 * takes its own entity type.
 */
package kd.bos.workflow.engine.impl.persistence;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Tells whether an entity the running command already holds belongs to a query's result; the
 * parameter carries the query's values.
 */
public interface CachedEntityMatcher<E extends Entity> {
    boolean isRetained(E entity, Object parameter);
}
