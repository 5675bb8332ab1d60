/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/** JSON text to objects and back (an unreadable text fails as an IOException). */
public class JSONUtils {
    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException("Not readable JSON: " + e.getMessage(), e);
        }
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
