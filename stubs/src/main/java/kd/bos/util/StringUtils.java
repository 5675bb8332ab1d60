/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.util;

/** Text tests; a value counts by its text (null counts as empty). */
public class StringUtils {
    private StringUtils() {
    }

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
