/*
 * A fluent builder: each setter returns this and filters accumulate, all of which must hold. The
 * getters hand the parts to the code that runs the query. A limit of -1 means no limit. toString
 * renders the parts as SQL-like text for logs, not for running.
 */
package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A query on one entity: select fields, filters (all must hold), order and row limit.
 */
public class EntityQueryBuilder<E extends Entity> {
    private final String entityName;
    private String selectFields;
    private final List<QFilter> filters = new ArrayList<QFilter>();
    private String orderBy;
    /**
     * Any negative value means unlimited; toString then leaves out the limit clause.
     */
    private int limit = -1;

    public EntityQueryBuilder(String entityName, String selectFields) {
        this.entityName = entityName;
        this.selectFields = selectFields;
    }

    /**
     * Shorthand for an equality filter.
     */
    public EntityQueryBuilder<E> addFilter(String field, Object value) {
        return addFilter(field, "=", value);
    }

    public EntityQueryBuilder<E> addFilter(String field, String compareType, Object value) {
        filters.add(new QFilter(field, compareType, value));
        return this;
    }

    /**
     * A null array adds nothing.
     */
    public EntityQueryBuilder<E> addFilters(QFilter... qFilters) {
        if (qFilters != null) {
            Collections.addAll(filters, qFilters);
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
        // A fresh array each call, so changing it does not touch the builder's list.
        return filters.toArray(new QFilter[0]);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "select " + selectFields + " from " + entityName + " where " + filters + (orderBy == null ? "" : " order by " + orderBy) + (limit < 0 ? "" : " limit " + limit);
    }

    private Class<?> entityClass;

    /**
     * Filters may be null here; entityClass stays null when the other constructor is used.
     */
    public EntityQueryBuilder(String entityName, QFilter[] filters, String selectFields, Class<?> entityClass) {
        this(entityName, selectFields);
        addFilters(filters);
        this.entityClass = entityClass;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

}
