/*
 * Writes and reads history copies of dynamic changes. recordDynamicResource turns a runtime change
 * into a copy with the same id, inserting or updating it, and findByProcessInstanceId lists the
 * copies of one instance. Both rely on the entity name and the field list declared here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

/**
 * @see HistoricDynamicResourceEntity
 */
public class HistoricDynamicResourceEntityManagerImpl extends AbstractEntityManager<HistoricDynamicResourceEntity>
        implements HistoricDynamicResourceEntityManager {

    public HistoricDynamicResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricDynamicResourceEntity> getManagedEntityClass() {
        return HistoricDynamicResourceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.HIDYNAMICRESOURCE;
    }

    /**
     * findByProcessInstanceId passes this list explicitly; a field added to the entity but left
     * out here would not be read by that lookup.
     */
    @Override
    public String getSelectFields() {
        return "id,name,type,activityid,activityinstanceid,processinstanceid,processdefineid,content,deletereason";
    }

    @Override
    public void recordDynamicResource(DynamicResourceEntity dynamicResource) {
        // The lookup by runtime id decides between insert and update. A first call for id 42 finds
        // nothing, creates a copy, sets id 42 and inserts it. A later call for 42 finds that row
        // and updates it.
        HistoricDynamicResourceEntity historic = findById(dynamicResource.getId());
        boolean isNew = historic == null;
        if (isNew) {
            historic = create();
            historic.setId(dynamicResource.getId());
        }
        historic.copyValues(dynamicResource);
        if (isNew) {
            insert(historic);
        } else {
            update(historic);
        }
    }

    @Override
    public List<HistoricDynamicResourceEntity> findByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId)}, getSelectFields(), "id");
    }
}
