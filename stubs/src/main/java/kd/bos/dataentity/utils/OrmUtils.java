/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/** Entity types of plain Java classes. */
public class OrmUtils {
    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DataEntityType(type);
    }
}
