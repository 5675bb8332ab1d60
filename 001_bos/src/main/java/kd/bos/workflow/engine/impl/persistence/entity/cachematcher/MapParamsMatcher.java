/*
 * Serves as the base matcher for cached entities. The parameter map lists field names and the
 * values they must have. Every entry must match for the entity to be kept. fieldMatches and
 * sameValue are also used directly by matchers that take a single value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Matches an entity when each entry of the parameter map equals the row's field of that name;
 * a collection value matches when it holds the field's value.
 */
public abstract class MapParamsMatcher<E extends Entity> implements CachedEntityMatcher<E> {

    @Override
    public boolean isRetained(E entity, Object param) {
        // The parameter must be a Map or the cast fails; an empty map keeps every entity.
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) param;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!fieldMatches(entity, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    static boolean fieldMatches(Entity entity, String field, Object expected) {
        Object value = entity.getDynamicObject().get(field);
        // A reference field holds a row, so its id is compared: a row with id 9 matches 9.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        // For a collection or array, any single equal element is enough; an empty one never
        // matches.
        if (expected instanceof Collection) {
            for (Object item : (Collection<?>) expected) {
                if (sameValue(value, item)) {
                    return true;
                }
            }
            return false;
        }
        if (expected instanceof Object[]) {
            for (Object item : (Object[]) expected) {
                if (sameValue(value, item)) {
                    return true;
                }
            }
            return false;
        }
        return sameValue(value, expected);
    }

    private static boolean sameValue(Object value, Object expected) {
        if (value == null || expected == null) {
            // Null equals only null.
            return value == expected;
        }
        if (value instanceof Number && expected instanceof Number) {
            // Numbers are compared as long, so Integer 5 equals Long 5.
            return ((Number) value).longValue() == ((Number) expected).longValue();
        }
        // Otherwise the text forms are compared, so Long 7 matches the string "7".
        return String.valueOf(value).equals(String.valueOf(expected));
    }
}
