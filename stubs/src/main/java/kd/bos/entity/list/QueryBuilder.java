/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** What a list reads: entity, fields, filters and order. */
public class QueryBuilder {
    private String entityName;
    private String selectFields = "id";
    private final List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[0]);
    }

    /** The filters themselves: one added to or removed from this list is read with. */
    public List<QFilter> getFilterList() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters.clear();
        for (QFilter filter : filters) {
            if (filter != null) {
                this.filters.add(filter);
            }
        }
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
