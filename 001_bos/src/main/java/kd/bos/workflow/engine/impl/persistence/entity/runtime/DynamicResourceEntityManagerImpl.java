/*
 * Stores and queries the dynamic changes of running process instances through the generic entity
 * manager. Every insert and update is mirrored into the historic dynamic resource manager, so the
 * history side gets a copy of each write made through this class. Both finders filter by process
 * instance, one narrows further by activity, and both sort by id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * @see DynamicResourceEntity
 */
public class DynamicResourceEntityManagerImpl extends AbstractEntityManager<DynamicResourceEntity>
        implements DynamicResourceEntityManager {

    public DynamicResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DynamicResourceEntity> getManagedEntityClass() {
        return DynamicResourceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.DYNAMICRESOURCE;
    }

    @Override
    public String getSelectFields() {
        // Column list that both finders below pass to findByQueryFilters.
        return "id,name,type,activityid,activityinstanceid,processinstanceid,processdefineid,content";
    }

    /**
     * Also writes the history copy.
     */
    @Override
    public void insert(DynamicResourceEntity entity) {
        super.insert(entity);
        // Runs only after the base insert returns. If that insert throws, no history record is
        // written.
        processEngineConfiguration.getHistoricDynamicResourceEntityManager().recordDynamicResource(entity);
    }

    @Override
    public DynamicResourceEntity update(DynamicResourceEntity entity) {
        super.update(entity);
        // Makes the same history write as insert, then returns the very entity object that was
        // passed in.
        processEngineConfiguration.getHistoricDynamicResourceEntityManager().recordDynamicResource(entity);
        return entity;
    }

    /**
     * The changes in the order they were made.
     */
    @Override
    public List<DynamicResourceEntity> findByProcessInstanceId(Long processInstanceId) {
        // Sorts on id, the same sort the activity lookup uses.
        return findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId)}, getSelectFields(), "id");
    }

    @Override
    public List<DynamicResourceEntity> findByActivityId(Long processInstanceId, String activityId) {
        // Both filters must match: the process instance, and the activity id compared as a string.
        return findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId),
                new QFilter("activityid", "=", activityId)}, getSelectFields(), "id");
    }
}
