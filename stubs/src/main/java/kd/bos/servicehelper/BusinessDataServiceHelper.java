/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Loads whole entity objects (the "FromCache" forms read the database too) and saves them. */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    /**
     * The selectProperties argument is ignored in this stub, so every property of the entity is
     * loaded. The platform's load fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.create().load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.create().load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return ORM.create().load(entityName, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return ORM.create().load(type.getName(), new QFilter[] {new QFilter("id", "in", pks)}, null, -1);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(ORM.create().load(entityName, new QFilter[] {new QFilter("id", "=", pk)}, null, 1));
    }

    /**
     * As in load, the selected properties are dropped here, so the whole object comes back rather
     * than only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * The object with its entry rows from startIndex, at most entryLimit (-1: all); the stand-in
     * keeps no entry rows in the tables, so the object is loaded whole.
     */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type, int startIndex, int entryLimit) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(ORM.create().load(entityName, filters, null, 1));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(ORM.create().load(entityName, filters, null, 1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(ORM.create().load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byPk(ORM.create().load(entityName, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(ORM.create().load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(ORM.create().load(entityName, new QFilter[] {new QFilter("id", "in", pks)}, null, -1));
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] arr = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            arr[i] = (DynamicObject) objs[i];
        }
        return ORM.create().save(arr);
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs.length == 0 ? null : objs[0];
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.create().load(type.getName(), new QFilter[] {new QFilter("id", "in", pks)}, null, -1);
    }

}
