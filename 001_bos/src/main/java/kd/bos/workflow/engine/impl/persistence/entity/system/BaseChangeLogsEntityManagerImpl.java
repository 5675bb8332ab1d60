/*
 * Binds change-log persistence to BaseChangeLogsEntityImpl and to the property list below.
 * Everything else comes from AbstractEntityManager, built with the engine configuration.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Writes the change logs of base data.
 */
public class BaseChangeLogsEntityManagerImpl extends AbstractEntityManager<BaseChangeLogsEntity> implements BaseChangeLogsEntityManager {

    public BaseChangeLogsEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BaseChangeLogsEntity> getManagedEntityClass() {
        return BaseChangeLogsEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Lists id followed by exactly the seven keys BaseChangeLogsEntityImpl writes, in the same
        // order as its setters.
        return "id,baseformid,type,op,title,detail,showdetail,modifier";
    }
}
