/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Loads and creates data rows of an entity. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = MemoryDataStore.select(entityName, filters, orderBy, top);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject[] rows = load(entityName, selectProperties, new QFilter[] {new QFilter("id", "=", pk)}, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }
}
