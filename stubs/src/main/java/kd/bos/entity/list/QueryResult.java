/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** One page a list read: its rows and the count of all rows the filter matches. */
public class QueryResult {
    private DynamicObjectCollection collection;
    private long dataCount;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }
}
