/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/** Collection tests (null counts as empty). */
public class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
