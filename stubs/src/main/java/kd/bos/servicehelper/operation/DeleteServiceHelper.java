/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryTables;

/**
 * Deletes the data rows of an entity that match the filters.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return MemoryTables.delete(entityName, filters);
    }
}
