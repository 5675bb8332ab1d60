/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entity types by number; an entity not described yet gets a type without properties. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, MainEntityType::new);
    }
}
