package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;

/**
 * Reads and writes one kind of entity.
 */
public interface EntityManager<E extends Entity> {

    E create();

    E create(DynamicObject dynamicObject);

    E findById(Long id);

    E findById(Long id, String selectFields);

    void insert(E entity);

    void insert(E entity, boolean fireCreateEvent);

    E update(E entity);

    E update(E entity, boolean fireUpdateEvent);

    void delete(Long id);

    void delete(E entity);

    void delete(E entity, boolean fireDeleteEvent);

    List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder);

    List<E> findByQueryFilters(QFilter[] filters);

    List<E> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy);

    long countByFilter(String field, QFilter[] filters, boolean distinct);

    void deleteByFilters(QFilter... filters);

    Class<? extends E> getManagedEntityClass();

    String getEntityName();

    String getSelectFields();
}
