/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    /**
     * The default value argument is dropped in this stub, so the property keeps none, unlike the
     * platform, which stores it as the property's default value.
     */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public int getDbType() {
        Class<?> type = getPropertyType();
        if (type == Long.class || type == long.class || type == Integer.class || type == int.class) {
            return java.sql.Types.BIGINT;
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return java.sql.Types.TIMESTAMP;
        }
        if (type == java.math.BigDecimal.class) {
            return java.sql.Types.DECIMAL;
        }
        return java.sql.Types.VARCHAR;
    }
}
