/*
 * Maps configuration schemes to wf_processdynamicconfig. Before each insert or update is handed to
 * the base manager, it stamps modifydate from the engine clock.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the configuration schemes of processes.
 */
public class DynamicConfigSchemeEntityManagerImpl extends AbstractEntityManager<DynamicConfigSchemeEntity> implements DynamicConfigSchemeEntityManager {

    /** The fields a scheme is read with for the API: the same as the manager's own selection. */
    public static final String SELECT_APIFIELDS = "id,number,state,processdefinitionid,parentschemeid,jsonresourceid,conditionid,isdefault";

    public DynamicConfigSchemeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DynamicConfigSchemeEntity> getManagedEntityClass() {
        return DynamicConfigSchemeEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processdynamicconfig";
    }

    @Override
    public String getSelectFields() {
        // These keys match those DynamicConfigSchemeEntityImpl reads, including the localized
        // name, description and condition text.
        return "id,number,state,processdefinitionid,parentschemeid,jsonresourceid,conditionid,isdefault,name,description,"
                + "conditiontext,modifydate";
    }

    @Override
    public void insert(DynamicConfigSchemeEntity entity) {
        // The stamp comes before super.insert so the stored row carries the write time,
        // overwriting any date the caller set. The entity's dynamic object must be non-null.
        entity.getDynamicObject().set("modifydate", getClock().getCurrentTime());
        super.insert(entity);
    }

    @Override
    public DynamicConfigSchemeEntity update(DynamicConfigSchemeEntity entity) {
        // The same stamp is applied on update, so modifydate always reflects the last write
        // through this manager.
        entity.getDynamicObject().set("modifydate", getClock().getCurrentTime());
        return super.update(entity);
    }
}
