package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * A query on one entity: its name, the fields to select, the filters, the order and a row limit.
 */
public class EntityQueryBuilder<E> {

    private String entityName;
    private String selectFields;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private int limit = -1;
    private Class<?> entityClass;

    public EntityQueryBuilder(String entityName, String selectFields) {
        this.entityName = entityName;
        this.selectFields = selectFields;
    }

    public EntityQueryBuilder(String entityName, QFilter[] filters, String selectFields, Class<?> entityClass) {
        this(entityName, selectFields);
        addFilters(filters);
        this.entityClass = entityClass;
    }

    public EntityQueryBuilder<E> addFilter(String field, Object value) {
        return addFilter(field, "=", value);
    }

    public EntityQueryBuilder<E> addFilter(String field, String cp, Object value) {
        filters.add(new QFilter(field, cp, value));
        return this;
    }

    public EntityQueryBuilder<E> addFilters(QFilter... qFilters) {
        if (qFilters != null) {
            for (QFilter f : qFilters) {
                if (f != null) {
                    filters.add(f);
                }
            }
        }
        return this;
    }

    public EntityQueryBuilder<E> setSelectFields(String selectFields) {
        this.selectFields = selectFields;
        return this;
    }

    public EntityQueryBuilder<E> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public EntityQueryBuilder<E> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[0]);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getLimit() {
        return limit;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }
}
