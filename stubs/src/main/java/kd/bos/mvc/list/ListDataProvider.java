/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.list;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The plain list data provider: reads the list's entity with its filters and order, one page at a time. */
public class ListDataProvider implements IListDataProvider {
    private QueryBuilder queryBuilder = new QueryBuilder();
    private QueryResult queryResult;

    @Override
    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** The filters the list reads with; a provider that adds or removes one here changes what it reads. */
    public List<QFilter> getQFilters() {
        return queryBuilder.getFilterList();
    }

    public String getOrderByExpr() {
        return queryBuilder.getOrderBy();
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = query();
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = Math.max(start, 0); i < all.size() && (limit < 0 || i < start + limit); i++) {
            page.add(all.get(i));
        }
        queryResult = new QueryResult();
        queryResult.setCollection(page);
        queryResult.setDataCount(all.size());
        return page;
    }

    @Override
    public int getRealCount() {
        return query().size();
    }

    @Override
    public QueryResult getQueryResult() {
        return queryResult;
    }

    private DynamicObjectCollection query() {
        return QueryServiceHelper.query(queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), queryBuilder.getOrderBy());
    }

    /** Adds filters to those the list reads with. */
    public void addQFilters(QFilter... filters) {
        getQFilters().addAll(Arrays.asList(filters));
    }
}
