/*
 * Manages wf_resource rows and builds them as ResourceEntityImpl objects.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ResourceEntityManagerImpl extends AbstractEntityManager<ResourceEntity> implements ResourceEntityManager {

    public ResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ResourceEntity> getManagedEntityClass() {
        return ResourceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_resource";
    }

    /**
     * Only id and content are listed, so data, currentlanguage and the other properties are not
     * fetched by any query that relies on this list.
     */
    @Override
    public String getSelectFields() {
        return "id,content";
    }
}
