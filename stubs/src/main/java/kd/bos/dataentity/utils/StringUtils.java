/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.utils;

/** Text checks on any value: blank means null or only whitespace in its text form. */
public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean endsWith(String text, String suffix) {
        return text != null && suffix != null && text.endsWith(suffix);
    }
}
