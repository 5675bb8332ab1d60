/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Loads rows of an entity from the stand-in's store, which the save and delete helpers write. */
public class BusinessDataServiceHelper {
    static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();

    static List<DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>());
    }

    static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity)) {
            boolean ok = true;
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null && !f.test(row)) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok) {
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = find(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, "id", new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = MemoryDataStore.select(entityName, filters, orderBy, top);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject[] rows = load(entityName, selectProperties, new QFilter[] {new QFilter("id", "=", pk)}, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }
}
