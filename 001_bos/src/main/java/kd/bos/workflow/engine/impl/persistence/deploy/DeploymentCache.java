/*
 * Keyed by Long id; DefaultDeploymentCache evicts the least recently used entry beyond its limit.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

/**
 * A cache of deployed things by id (a definition, scheme or instance id).
 */
public interface DeploymentCache<T> {

    T get(Long id);

    void add(Long id, T object);

    void remove(Long id);
}
