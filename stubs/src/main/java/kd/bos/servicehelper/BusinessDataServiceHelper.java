/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole data rows of an entity.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> rows = MemoryTables.find(entityName, new QFilter[] { new QFilter("id", "=", pk) });
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    /**
     * The first row of the entity that matches the filters, or null.
     */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryTables.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = MemoryTables.find(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            rows.sort((a, b) -> {
                Object x = a.get(parts[0]);
                Object y = b.get(parts[0]);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : String.valueOf(x).compareTo(String.valueOf(y));
                if (x instanceof Number && y instanceof Number) {
                    c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                }
                return desc ? -c : c;
            });
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }
}
