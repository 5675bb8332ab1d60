/*
 * Base for managers that turn stored rows into entity objects and back. Each manager names a
 * concrete entity class, which must have a public constructor taking the row. Every query path
 * ends in findByQueryBuilder, which passes each row through toEntity so that an entity the running
 * command already holds is reused. The cache lives in the command context and is keyed by the
 * managed class and id; outside a command nothing is cached and every read builds new objects.
 * Inserts, updates and deletes write at once and then refresh that cache. They fire entity events
 * only when the configuration has an enabled dispatcher.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.DefaultClockImpl;

/**
 * Base of the entity managers. Rows are read and written at once through the data helpers; the
 * entities a command has read or written are also kept in its command context, so that the
 * command sees one object per row (findById, getList); one it deletes stays there marked deleted,
 * which findById gives and the queries leave out.
 */
public abstract class AbstractEntityManager<E extends Entity> implements EntityManager<E> {
    /**
     * Named after the concrete subclass, since getClass() is resolved at run time.
     */
    protected Log logger = LogFactory.getLog(getClass());
    /**
     * Source of the entity name, event dispatcher, clock and sibling managers used below.
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public AbstractEntityManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    /**
     * Also the key under which entities of this manager sit in the command cache.
     */
    public abstract Class<? extends E> getManagedEntityClass();

    /**
     * The entity name under which the configuration registered this manager.
     */
    @Override
    public String getEntityName() {
        return processEngineConfiguration.getEntityName(this);
    }

    @Override
    public E create() {
        // A blank row of this entity wrapped in an entity; it is neither saved nor cached until
        // insert.
        return create(BusinessDataServiceHelper.newDynamicObject(getEntityName()));
    }

    @Override
    public E create(DynamicObject dynamicObject) {
        try {
            // getConstructor finds only public constructors; any reflective failure becomes
            // IllegalStateException carrying its cause.
            return getManagedEntityClass().getConstructor(DynamicObject.class).newInstance(dynamicObject);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + getManagedEntityClass().getName(), e);
        }
    }

    @Override
    public EntityQueryBuilder<E> createQueryBuilder() {
        // Starts from this manager's entity name and default select fields; callers narrow it with
        // filters, fields, ordering and limit.
        return new EntityQueryBuilder<E>(getEntityName(), getSelectFields());
    }

    @Override
    public E findById(Long id) {
        // A null id returns null without a cache lookup or a load.
        if (id == null) {
            return null;
        }
        // A cache hit avoids the load. On a miss, toEntity caches the loaded row, so a second call
        // within the same command gets the same object.
        E cached = getCached(id);
        if (cached != null) {
            return cached;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, getEntityName(), getSelectFields());
        return row == null ? null : toEntity(row);
    }

    @Override
    public List<E> findByQueryFilters(QFilter[] filters) {
        return findByQueryFilters(filters, getSelectFields(), null);
    }

    @Override
    public List<E> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy) {
        // The given fields and ordering replace the builder's defaults.
        return findByQueryBuilder(createQueryBuilder().addFilters(filters).setSelectFields(selectFields).orderBy(orderBy));
    }

    @Override
    public List<E> findByQueryFilters(QFilter[] filters, boolean checkCache) {
        // Uses the default select fields and no ordering.
        return findByQueryBuilder(createQueryBuilder().addFilters(filters), checkCache);
    }

    @Override
    public List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder) {
        // The builder's limit is passed to the load, which is how findOneByCondition keeps it to
        // one row.
        DynamicObject[] rows = BusinessDataServiceHelper.load(queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), queryBuilder.getOrderBy(), queryBuilder.getLimit());
        List<E> entities = new ArrayList<E>(rows.length);
        for (DynamicObject row : rows) {
            // Routing through toEntity lets a row whose id the command already holds undeleted
            // come back as that held object.
            entities.add(toEntity(row));
        }
        return entities;
    }

    /**
     * The query's result; with checkCache, an entity this command already holds stands in place of its row.
     */
    @Override
    public List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder, boolean checkCache) {
        List<E> entities = findByQueryBuilder(queryBuilder);
        if (checkCache) {
            // Replaces in place by position, so the query's order and size are kept.
            for (int i = 0; i < entities.size(); i++) {
                E cached = getCached(entities.get(i).getId());
                if (cached != null) {
                    entities.set(i, cached);
                }
            }
        }
        return entities;
    }

    protected EntityQueryBuilder<E> createEntityQueryBuilder(QFilter filter) {
        return createQueryBuilder().addFilters(filter);
    }

    /**
     * The first entity the query finds, or null.
     */
    public E findOneByCondition(EntityQueryBuilder<E> queryBuilder) {
        // setLimit(1) is applied to the given builder before the query runs.
        List<E> entities = findByQueryBuilder(queryBuilder.setLimit(1));
        return entities.isEmpty() ? null : entities.get(0);
    }

    /**
     * The query's result plus, when checkCache is set, the entities this command already holds
     * that the matcher keeps for the parameter and the query did not return.
     */
    protected List<E> getList(EntityQueryBuilder<E> queryBuilder, CachedEntityMatcher<E> matcher, Object parameter, boolean checkCache) {
        List<E> result = findByQueryBuilder(queryBuilder);
        CommandContext commandContext = Context.getCommandContext();
        // Outside a command, or without checkCache, only the query result is returned.
        if (checkCache && commandContext != null) {
            Set<Long> ids = new HashSet<Long>();
            for (E entity : result) {
                ids.add(entity.getId());
            }
            for (Entity cached : commandContext.getCachedEntities(getManagedEntityClass())) {
                @SuppressWarnings("unchecked")
                E entity = (E) cached;
                // Cached entities are appended after the query rows. Example: the query returns
                // ids 1 and 2, and the cache holds 2, 3 (retained by the matcher) and 4 (deleted);
                // the result is 1, 2, 3.
                if (!entity.isDeleted() && !ids.contains(entity.getId()) && matcher.isRetained(entity, parameter)) {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    @Override
    public long countByFilter(String field, QFilter[] filters, boolean distinct) {
        // Loads every matching row with only the one field and counts in memory.
        DynamicObject[] rows = BusinessDataServiceHelper.load(getEntityName(), field, filters, null, -1);
        if (!distinct) {
            return rows.length;
        }
        // Distinct values are compared with equals, and all nulls count as one value. Example: a,
        // a, b, null count 4 plainly and 3 distinct.
        Set<Object> values = new HashSet<Object>();
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values.size();
    }

    @Override
    public void insert(E entity) {
        // The plain insert fires the create event.
        insert(entity, true);
    }

    /**
     * Saves the entity's row (the row gets its id here when it has none) and keeps the entity in
     * the command; with fireCreateEvent the listeners hear ENTITY_CREATED.
     */
    @Override
    public void insert(E entity, boolean fireCreateEvent) {
        DynamicObject row = entity.getDynamicObject();
        // A row of another entity type (names compared ignoring case) is copied property by
        // property into a new row of this entity, and that row replaces the entity's own before
        // saving.
        if (!getEntityName().equalsIgnoreCase(row.getDynamicObjectType().getName())) {
            DynamicObject typed = BusinessDataServiceHelper.newDynamicObject(getEntityName());
            for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                typed.set(property.getName(), row.get(property.getName()));
            }
            entity.setDynamicObject(typed);
        }
        // Saving comes before caching because cache skips an entity whose id is still null.
        SaveServiceHelper.save(new DynamicObject[] {entity.getDynamicObject()});
        cache(entity);
        // The event is sent after the save and the caching, so listeners see the stored entity.
        if (fireCreateEvent && getEventDispatcher() != null && getEventDispatcher().isEnabled()) {
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, entity));
        }
    }

    @Override
    public E update(E entity) {
        // Writes through SaveServiceHelper.update and fires no event, unlike the two-argument
        // update.
        SaveServiceHelper.update(new DynamicObject[] {entity.getDynamicObject()});
        cache(entity);
        return entity;
    }

    @Override
    public void delete(Long id) {
        // Finding through findById uses an entity the command already holds; an unknown id does
        // nothing.
        E entity = findById(id);
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    public void delete(E entity) {
        delete(entity, true);
    }

    @Override
    public void deleteByFilters(QFilter... filters) {
        // The filter does not say which held entities it removed, so each cached entity of this
        // class is reloaded by id and marked deleted when its row is gone; that costs one load per
        // cached entity.
        DeleteServiceHelper.delete(getEntityName(), filters);
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            for (Entity cached : commandContext.getCachedEntities(getManagedEntityClass())) {
                if (BusinessDataServiceHelper.loadSingle(cached.getId(), getEntityName(), "id") == null) {
                    cached.setDeleted(true);
                }
            }
        }
    }

    protected ActivitiEventDispatcher getEventDispatcher() {
        return processEngineConfiguration.getEventDispatcher();
    }

    protected DefaultClockImpl getClock() {
        return processEngineConfiguration.getClock();
    }

    protected ResourceEntityManager getResourceEntityManager() {
        return processEngineConfiguration.getResourceEntityManager();
    }

    private E toEntity(DynamicObject row) {
        // A held entity marked deleted is not handed back; the row gets a new entity, which is
        // then cached.
        E cached = getCached(row.getLong("id"));
        if (cached != null && !cached.isDeleted()) {
            return cached;
        }
        E entity = create(row);
        cache(entity);
        return entity;
    }

    @SuppressWarnings("unchecked")
    private E getCached(Long id) {
        CommandContext commandContext = Context.getCommandContext();
        // Null when no command is running, which limits caching to the life of one command.
        return commandContext == null ? null : (E) commandContext.getCachedEntity(getManagedEntityClass(), id);
    }

    private void cache(E entity) {
        CommandContext commandContext = Context.getCommandContext();
        // An entity without an id is not cached, such as one not yet saved.
        if (commandContext != null && entity.getId() != null) {
            commandContext.cacheEntity(getManagedEntityClass(), entity);
        }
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
    public E update(E entity, boolean fireUpdateEvent) {
        // Writes through SaveServiceHelper.save, unlike the one-argument update.
        SaveServiceHelper.save(new DynamicObject[] { entity.getDynamicObject() });
        cache(entity);
        if (fireUpdateEvent && getEventDispatcher() != null && getEventDispatcher().isEnabled()) {
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_UPDATED, entity));
        }
        return entity;
    }

    /**
     * Deletes the entity's own row (a manager's delete(Long) may clean up around it and end here);
     * with fireDeleteEvent the listeners hear ENTITY_DELETED.
     */
    @Override
    public void delete(E entity, boolean fireDeleteEvent) {
        // With no id there is no row to remove, but the entity is still marked deleted and the
        // event can still fire.
        if (entity.getId() != null) {
            deleteByFilters(new QFilter[] {new QFilter("id", "=", entity.getId())});
        }
        entity.setDeleted(true);
        if (fireDeleteEvent && getEventDispatcher() != null && getEventDispatcher().isEnabled()) {
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, entity));
        }
    }

    public E findOneByCondition(QFilter[] filters, String selectFields, String orderBy) {
        // Loads every match and keeps the first, so orderBy decides which one that is.
        List<E> list = findByQueryFilters(filters, selectFields, orderBy);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A key naming the data sets a manager's queries open.
     */
    protected String createAlgoKey() {
        // Example: a manager class named M over entity E gives "M.E".
        return getClass().getName() + "." + getEntityName();
    }

    /**
     * One row of a query as a map from its lower-cased field names to its values.
     */
    protected Map<String, Object> exportRowToMap(Row row, RowMeta rowMeta) {
        Map<String, Object> ret = new HashMap<>();
        for (Field field : rowMeta.getFields()) {
            // Values are read by the field's own name, and keys are lower-cased; two fields
            // differing only in case end up under one key, and the later one wins.
            ret.put(field.getName().toLowerCase(), row.get(field.getName()));
        }
        return ret;
    }

    protected List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder, CachedEntityMatcher<E> matcher,
            Object param, boolean checkCache) {
        // Returns the plain query result without the cache merge that getList does.
        return findByQueryBuilder(queryBuilder);
    }

    protected AsyncExecutor getAsyncExecutor() {
        return processEngineConfiguration.getAsyncExecutor();
    }

    protected ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    protected boolean isExecutionRelatedEntityCountEnabledGlobally() {
        return processEngineConfiguration.isEnableExecutionRelationshipCounts();
    }

    /**
     * A null execution counts as not enabled.
     */
    protected boolean isExecutionRelatedEntityCountEnabled(CountingExecutionEntity executionEntity) {
        return executionEntity != null && executionEntity.isCountEnabled();
    }

    /**
     * These return the managers held by the configuration, so a subclass can reach its siblings
     * without a command context.
     */
    protected ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
        return processEngineConfiguration.getProcessDefinitionEntityManager();
    }

    protected ExecutionEntityManager getExecutionEntityManager() {
        return processEngineConfiguration.getExecutionEntityManager();
    }

    protected TaskEntityManager getTaskEntityManager() {
        return processEngineConfiguration.getTaskEntityManager();
    }

    protected VariableInstanceEntityManager getVariableInstanceEntityManager() {
        return processEngineConfiguration.getVariableInstanceEntityManager();
    }

    protected HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
        return processEngineConfiguration.getHistoricVariableInstanceEntityManager();
    }

    protected CirculateRelationEntityManager getCirculateRelationEntityManager() {
        return processEngineConfiguration.getCirculateRelationEntityManager();
    }

    protected JobEntityManager getJobEntityManager() {
        return processEngineConfiguration.getJobEntityManager();
    }

    protected HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
        return processEngineConfiguration.getHistoricIdentityLinkEntityManager();
    }

    protected RoleEntityManager getRoleEntityManager() {
        return processEngineConfiguration.getRoleEntityManager();
    }

    protected HistoryManager getHistoryManager() {
        return processEngineConfiguration.getHistoryManager();
    }

    protected HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
        return processEngineConfiguration.getHistoricActivityInstanceEntityManager();
    }

    protected HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
        return processEngineConfiguration.getHistoricTaskInstanceEntityManager();
    }

    protected HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
        return processEngineConfiguration.getHistoricAttachmentEntityManager();
    }

    protected CommentEntityManager getCommentEntityManager() {
        return processEngineConfiguration.getCommentEntityManager();
    }
}
