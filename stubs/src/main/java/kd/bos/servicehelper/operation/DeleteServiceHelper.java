/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Deletes stored objects by filter or by ids. */
public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.create().delete(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        ORM.create().delete(type.getName(), new QFilter[] {new QFilter("id", "in", pks)});
    }

    public static void delete(String entityName, Object[] pks) {
        ORM.create().delete(entityName, new QFilter[] {new QFilter("id", "in", pks)});
    }
}
