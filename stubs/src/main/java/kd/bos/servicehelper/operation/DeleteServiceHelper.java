/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStoreAccess;
import kd.bos.servicehelper.MemoryDataStore;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return DataStoreAccess.delete(entity, filters);
    }}
