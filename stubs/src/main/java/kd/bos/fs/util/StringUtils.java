/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.fs.util;

/** Text tests of the file service. */
public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
