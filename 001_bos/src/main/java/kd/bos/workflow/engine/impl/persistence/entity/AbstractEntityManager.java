package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;

/**
 * Reads and writes the entities of one entity name through the data helpers.
 */
public abstract class AbstractEntityManager<E extends Entity> implements EntityManager<E> {

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public AbstractEntityManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public E create() {
        return create(new DynamicObject(getEntityName()));
    }

    @Override
    public E create(DynamicObject dynamicObject) {
        try {
            return getManagedEntityClass().getConstructor(DynamicObject.class).newInstance(dynamicObject);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + getManagedEntityClass().getName(), e);
        }
    }

    /**
     * The entity type its entities name for themselves when created without a row.
     */
    @Override
    public String getEntityName() {
        try {
            return getManagedEntityClass().getConstructor().newInstance().getDynObjTypeName();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no entity name for " + getManagedEntityClass().getName(), e);
        }
    }

    public EntityQueryBuilder<E> createQueryBuilder() {
        return new EntityQueryBuilder<E>(getEntityName(), getSelectFields());
    }

    @Override
    public E findById(Long id) {
        return findById(id, getSelectFields());
    }

    @Override
    public E findById(Long id, String selectFields) {
        if (id == null) {
            return null;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, getEntityName(), selectFields);
        return obj == null ? null : create(obj);
    }

    @Override
    public void insert(E entity) {
        insert(entity, true);
    }

    /**
     * Saves the entity's row; the row gets its id here when it has none.
     */
    @Override
    public void insert(E entity, boolean fireCreateEvent) {
        SaveServiceHelper.save(new DynamicObject[] { entity.getDynamicObject() });
    }

    @Override
    public E update(E entity) {
        return update(entity, true);
    }

    @Override
    public E update(E entity, boolean fireUpdateEvent) {
        SaveServiceHelper.save(new DynamicObject[] { entity.getDynamicObject() });
        return entity;
    }

    @Override
    public void delete(Long id) {
        if (id != null) {
            DeleteServiceHelper.delete(getEntityName(), new QFilter[] { new QFilter("id", "=", id) });
        }
    }

    @Override
    public void delete(E entity) {
        delete(entity, true);
    }

    @Override
    public void delete(E entity, boolean fireDeleteEvent) {
        delete(entity.getId());
        entity.setDeleted(true);
    }

    @Override
    public List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(queryBuilder.getEntityName(),
                queryBuilder.getSelectFields(), queryBuilder.getFilters(), queryBuilder.getOrderBy());
        List<E> ret = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            if (queryBuilder.getLimit() >= 0 && ret.size() >= queryBuilder.getLimit()) {
                break;
            }
            ret.add(create(obj));
        }
        return ret;
    }

    @Override
    public List<E> findByQueryFilters(QFilter[] filters) {
        return findByQueryBuilder(createQueryBuilder().addFilters(filters));
    }

    /**
     * An empty field list selects the manager's fields.
     */
    @Override
    public List<E> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy) {
        String fields = selectFields == null || selectFields.trim().isEmpty() ? getSelectFields() : selectFields;
        return findByQueryBuilder(createQueryBuilder().setSelectFields(fields).addFilters(filters).orderBy(orderBy));
    }

    /**
     * Rows matching the filters that have the field set; with distinct, each value counts once.
     */
    @Override
    public long countByFilter(String field, QFilter[] filters, boolean distinct) {
        java.util.Set<Object> values = new java.util.HashSet<>();
        long count = 0L;
        for (DynamicObject obj : BusinessDataServiceHelper.load(getEntityName(), field, filters, null)) {
            Object value = obj.get(field);
            if (value != null && (!distinct || values.add(value))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void deleteByFilters(QFilter... filters) {
        DeleteServiceHelper.delete(getEntityName(), filters);
    }

    public E findOneByCondition(EntityQueryBuilder<E> queryBuilder) {
        List<E> list = findByQueryBuilder(queryBuilder.setLimit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    public E findOneByCondition(QFilter[] filters, String selectFields, String orderBy) {
        List<E> list = findByQueryFilters(filters, selectFields, orderBy);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A key naming the data sets a manager's queries open.
     */
    protected String createAlgoKey() {
        return getClass().getName() + "." + getEntityName();
    }

    /**
     * Rows of the query. Entities of the running command not yet written are matched by the
     * matcher against the parameter (the same values as the query's filters); as every write here
     * goes straight to the data layer, the rows read already hold them.
     */
    protected List<E> getList(EntityQueryBuilder<E> queryBuilder, CachedEntityMatcher<E> matcher, Object param,
            boolean checkCache) {
        return findByQueryBuilder(queryBuilder, matcher, param, checkCache);
    }

    protected List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder, CachedEntityMatcher<E> matcher,
            Object param, boolean checkCache) {
        return findByQueryBuilder(queryBuilder);
    }

    protected ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    protected ResourceEntityManager getResourceEntityManager() {
        return processEngineConfiguration.getResourceEntityManager();
    }
}
