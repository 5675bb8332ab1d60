/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A data object: values by property name; a name its type lacks is added to the type when set. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** The flag tells whether the object is stored already (the stand-in checks the table on save). */
    public DynamicObject(DynamicObjectType type, boolean fromDatabase) {
        this.type = type;
        state.setFromDatabase(fromDatabase);
    }

    /** The object or collection that holds this one (null for a main object). */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperties().containsKey(name);
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    public Object get(String name) {
        String k = key(name);
        if (!values.containsKey(k)) {
            IDataEntityProperty p = type.getProperty(name);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
                values.put(k, rows);
                return rows;
            }
            // the id of a reference ("user_id" of "user")
            if (k.endsWith("_id") && values.get(k.substring(0, k.length() - 3)) instanceof DynamicObject) {
                return ((DynamicObject) values.get(k.substring(0, k.length() - 3))).getPkValue();
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object ref = get(name.substring(0, dot));
                if (ref instanceof DynamicObject) {
                    return ((DynamicObject) ref).get(name.substring(dot + 1));
                }
                // a reference stored as its id
                return "id".equalsIgnoreCase(name.substring(dot + 1)) ? ref : null;
            }
        }
        // A name that is neither stored nor resolved above ends here and gives null; on the
        // platform, reading a property the entity type does not define throws instead.
        return values.get(k);
    }

    /** The value of the type's property at the index (in the type's property order). */
    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        // A name missing from the type is registered as a simple property typed by the value's
        // class (Object for null), so set never fails here; on the platform, setting a property
        // the entity type does not define throws an ORM design exception.
        if (!type.getProperties().containsKey(name)) {
            type.registerSimpleProperty(new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), null));
        }
        values.put(key(name), value);
        state.setDirty(true);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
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

    /** The referenced object; a reference stored as its id gives an object holding that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType());
        ref.set("id", v);
        return ref;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(key(name), rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            if (v == null) {
                v = new LocaleString();
                set(name, v);
            }
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public Object getPkValue() {
        return get("id");
    }


    @Override
    public String toString() {
        return (type.getName() == null ? "" : type.getName()) + values;
    }
}
