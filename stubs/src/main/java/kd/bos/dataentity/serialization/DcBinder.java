/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Binds the element names of serialized data to classes: each class under its simple name. */
public class DcBinder {
    private final Map<String, Class<?>> types = new LinkedHashMap<>();

    public DcBinder(Class<?>... types) {
        for (Class<?> type : types) {
            this.types.put(type.getSimpleName(), type);
        }
    }

    /** The class bound to the name, or null. */
    public Class<?> bindToType(String elementName) {
        return types.get(elementName);
    }
}
