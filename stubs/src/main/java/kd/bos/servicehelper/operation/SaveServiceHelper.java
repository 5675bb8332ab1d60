/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryDataStore;

/** Writes data rows: a row without id gets a new one, a row with id replaces the stored one. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            MemoryDataStore.save(dataEntities[i]);
            ids[i] = dataEntities[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
