package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the process models.
 */
public class ModelEntityManagerImpl extends AbstractEntityManager<ModelEntity> implements ModelEntityManager {

    public ModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ModelEntity> getManagedEntityClass() {
        return ModelEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_model";
    }

    @Override
    public String getSelectFields() {
        return "id,key,name,description,version,type,categoryid,operation,entrabill,entrabillid,businessid,applicationid,orgunitid,deploymentid,bpmnxmlid,publish,discard,creatorid,modifierid";
    }
}
