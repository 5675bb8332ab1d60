/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStoreAccess;
import kd.bos.servicehelper.MemoryDataStore;

/** Saves rows: a row without id gets one, a row with a stored id replaces the stored one. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        return DataStoreAccess.save(rows);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
