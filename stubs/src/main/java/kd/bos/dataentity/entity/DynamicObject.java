/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** A data object: values by property name. */
public class DynamicObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }
}
