/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON text to and from objects. */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
