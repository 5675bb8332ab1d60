/*
 * Loads key auditors through the base entity manager, naming only the entity class and a field
 * list. It declares no entity name, so the inherited behaviour decides which table it reads.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class KeyAuditorEntityManagerImpl extends AbstractEntityManager<KeyAuditorEntity> {

    public KeyAuditorEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends KeyAuditorEntity> getManagedEntityClass() {
        return KeyAuditorEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,number,name";
    }
}
