/*
 * Stores and loads participant model rows as ParticipantModelCfgEntityImpl.
 * getExtendParticipantModelCfgs hands back every row it can find.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import java.util.List;

import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * The participant types built into the engine are not stored; this table holds only the ones
 * added as extensions.
 */
public class ParticipantModelCfgEntityManagerImpl extends AbstractEntityManager<ParticipantModelCfgEntity>
        implements ParticipantModelCfgEntityManager {

    public ParticipantModelCfgEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ParticipantModelCfgEntity> getManagedEntityClass() {
        return ParticipantModelCfgEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.PARTICIPANTMODELCONFIG;
    }

    @Override
    public String getSelectFields() {
        // name is loaded with the row although ParticipantModelCfgEntity declares no getter for
        // it.
        return "id,number,name,parser,formid";
    }

    @Override
    public List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs() {
        // No filter is added to the query builder here, so the result holds all stored rows rather
        // than a subset.
        return findByQueryBuilder(createQueryBuilder());
    }
}
