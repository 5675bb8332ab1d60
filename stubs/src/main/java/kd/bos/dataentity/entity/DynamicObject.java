/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data row of one entity type: values held by property name (names compare without case).
 */
public class DynamicObject {

    private final String typeName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public Object get(String name) {
        return values.get(key(name));
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name));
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
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString(v.toString());
        return ls;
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

    private static String key(String name) {
        return name.toLowerCase();
    }

    @Override
    public String toString() {
        return typeName + values;
    }
}
