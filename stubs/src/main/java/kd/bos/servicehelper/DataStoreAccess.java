/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Writes to the store that BusinessDataServiceHelper reads. */
public class DataStoreAccess {
    public static Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            if (row.getLong("id") == 0L) {
                row.set("id", DBServiceHelper.genGlobalLongId());
            }
            List<DynamicObject> table = BusinessDataServiceHelper.table(row.getEntityName());
            table.removeIf(r -> r != row && r.getLong("id") == row.getLong("id"));
            if (!table.contains(row)) {
                table.add(row);
            }
            ids[i] = row.get("id");
        }
        return ids;
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = BusinessDataServiceHelper.find(entity, filters);
        BusinessDataServiceHelper.table(entity).removeAll(rows);
        return rows.size();
    }
}
