/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The types the page state is written in: an object becomes JSON with its type's name, and is read
 * back only as a type that was registered or written before.
 */
public class ControlTypes {
    private static final String TYPE = "_Type_";
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    private ControlTypes() {
    }

    public static void register(Class<?> type) {
        TYPES.put(type.getName(), type);
    }

    public static String toJsonString(Object value) {
        register(value.getClass());
        JSONObject json = (JSONObject) JSON.toJSON(value);
        json.put(TYPE, value.getClass().getName());
        return json.toJSONString();
    }

    public static Object fromJsonStringToObj(String text) {
        JSONObject json = JSON.parseObject(text);
        String typeName = (String) json.remove(TYPE);
        Class<?> type = typeName == null ? null : TYPES.get(typeName);
        if (type == null) {
            throw new IllegalArgumentException("unknown type " + typeName);
        }
        return json.toJavaObject(type);
    }
}
