/*
 * Declares the operations a manager offers for one entity type. The create methods build an
 * entity, either new or around a given row. The find and count methods take filters, selected
 * fields with an order, or a query builder. Insert, update and delete each have a variant with a
 * flag that says whether the matching event fires.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;

/**
 * Reads and writes the entities of one entity name through the platform's data helpers.
 */
public interface EntityManager<E extends Entity> {
    E create();

    E create(DynamicObject dynamicObject);

    String getEntityName();

    String getSelectFields();

    E findById(Long id);

    List<E> findByQueryFilters(QFilter[] filters);

    List<E> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy);

    List<E> findByQueryFilters(QFilter[] filters, boolean checkCache);

    List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder);

    List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder, boolean checkCache);

    EntityQueryBuilder<E> createQueryBuilder();

    long countByFilter(String field, QFilter[] filters, boolean distinct);

    void insert(E entity);

    E update(E entity);

    void delete(Long id);

    void delete(E entity);

    E findById(Long id, String selectFields);

    void insert(E entity, boolean fireCreateEvent);

    E update(E entity, boolean fireUpdateEvent);

    void delete(E entity, boolean fireDeleteEvent);

    void deleteByFilters(QFilter... filters);

    /**
     * Implementations return their concrete entity class, as BaseDataRefRecordEntityManagerImpl
     * returns BaseDataRefRecordEntityImpl.
     */
    Class<? extends E> getManagedEntityClass();

}
