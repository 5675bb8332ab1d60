/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj.getClass().isArray() && java.lang.reflect.Array.getLength(obj) == 0;
    }
}
