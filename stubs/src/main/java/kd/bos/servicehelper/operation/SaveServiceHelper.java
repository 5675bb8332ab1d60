/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stores objects: new ones are inserted with a new id, stored ones updated. */
public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return ORM.create().save(dataEntities);
    }

    public static Object[] save(List<DynamicObject> dataEntities) {
        return ORM.create().save(dataEntities.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        ORM.create().save(new DynamicObject[] {dataEntity});
    }
}
