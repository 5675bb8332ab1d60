/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.org.utils;

import java.util.List;

/** Helpers of the organisation service. */
public class Utils {
    private Utils() {
    }

    public static boolean isListNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
