/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Plain queries: copies of the selected fields of the matching rows. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : BusinessDataServiceHelper.find(entity, filters)) {
            DynamicObject copy = new DynamicObject(entity);
            for (String f : selectFields.split(",")) {
                copy.set(f.trim(), row.get(f.trim()));
            }
            result.add(copy);
        }
        return result;
    }
}
