/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
