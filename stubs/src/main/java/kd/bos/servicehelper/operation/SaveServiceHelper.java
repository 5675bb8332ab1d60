/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryTables;

/**
 * Saves data rows (new rows get an id).
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            MemoryTables.save(objs[i]);
            ids[i] = objs[i].getPkValue();
        }
        return ids;
    }
}
