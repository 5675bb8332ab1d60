/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** A data row of one entity type: values kept by property name (names are case-insensitive). */
public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase());
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection col = new DynamicObjectCollection();
            set(name, col);
            return col;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
