/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.utils;

/** Plain string checks; "blank" also counts white space as empty. */
public class StringUtils {
    private StringUtils() {
    }

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int len = s.length();
        int b = Math.max(0, start < 0 ? len + start : start);
        int e = Math.min(len, end < 0 ? len + end : end);
        return b >= e ? "" : s.substring(b, e);
    }

    public static String substring(String s, int start) {
        return s == null ? null : substring(s, start, s.length());
    }

    public static String[] split(String s, String separator) {
        return s == null ? null : org.apache.commons.lang.StringUtils.split(s, separator);
    }

    public static String join(Object[] items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang.StringUtils.join(items, separator);
    }
}
