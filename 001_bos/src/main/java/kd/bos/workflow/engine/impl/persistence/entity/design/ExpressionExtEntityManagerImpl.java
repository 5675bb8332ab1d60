package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Ties expression-extension rows to ExpressionExtEntityImpl and lists the columns to load.
 */
public class ExpressionExtEntityManagerImpl extends AbstractEntityManager<ExpressionExtEntity> {

    public ExpressionExtEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExpressionExtEntity> getManagedEntityClass() {
        return ExpressionExtEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Loads number, name, entitynumber, type and parseclass along with ispreinsdata, though
        // the entity exposes a getter only for ispreinsdata.
        return "id,number,name,entitynumber,type,parseclass,ispreinsdata";
    }
}
