/*
 * Null-safe check that a string has at least one character; whitespace-only text counts as not
 * empty.
 */
package kd.bos.message.service.pa.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
