/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
