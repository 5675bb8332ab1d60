/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;

/** A designed field; T is the type of its value. */
public abstract class Field<T> extends EntityItem<T> {
    /** The field's metadata as the client gets it. */
    public Map<String, Object> createField() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("type", getClass().getSimpleName());
        meta.put("id", getId());
        meta.put("key", getKey());
        meta.put("name", getName() == null ? null : getName().getLocaleValue());
        return meta;
    }
}
