/*
 * Wraps an access-ordered LinkedHashMap in a synchronized map; get and remove ignore a null id.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most the given number of entries; the least recently used one goes first.
 */
public class DefaultDeploymentCache<T> implements DeploymentCache<T> {

    private final Map<Long, T> cache;

    public DefaultDeploymentCache(final int limit) {
        // Access order makes every get count as a use, which is why gets take the lock too. With
        // limit 2, adding 1 and 2, reading 1 and then adding 3 drops 2. A limit of 0 keeps
        // nothing.
        this.cache = Collections.synchronizedMap(new LinkedHashMap<Long, T>(limit + 1, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, T> eldest) {
                return size() > limit;
            }
        });
    }

    @Override
    public T get(Long id) {
        return id == null ? null : cache.get(id);
    }

    @Override
    public void add(Long id, T object) {
        cache.put(id, object);
    }

    @Override
    public void remove(Long id) {
        if (id != null) {
            cache.remove(id);
        }
    }
}
