package kd.bos.workflow.engine.impl.persistence;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Tells whether an entity of the command's cache answers a query, given the query's parameter.
 */
public interface CachedEntityMatcher<E extends Entity> {

    boolean isRetained(E entity, Object param);
}
