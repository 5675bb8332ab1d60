/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Date;

/** A data row of one entity: values held by property name. */
public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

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

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null || v.toString().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    @SuppressWarnings("unchecked")
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString();
        if (v != null && !(v instanceof Map)) {
            ls.setLocaleValue(v.toString());
        }
        set(name, ls);
        return ls;
    }

    @Override
    public String toString() {
        return entityName + values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase());
    }

    public Object getPkValue() {
        return get("id");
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
}
