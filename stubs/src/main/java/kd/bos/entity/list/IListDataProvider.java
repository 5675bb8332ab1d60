/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Reads the rows of a list page by page. */
public interface IListDataProvider {
    void setQueryBuilder(QueryBuilder queryBuilder);

    DynamicObjectCollection getData(int start, int limit);

    int getRealCount();

    QueryResult getQueryResult();
}
