/*
 * Reads and writes wf_trdprocrelation rows as TrdProcRelationEntityImpl. Its one lookup matches
 * both the relation value and the relation type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TrdProcRelationEntityManagerImpl extends AbstractEntityManager<TrdProcRelationEntity>
        implements TrdProcRelationEntityManager {

    /**
     * Shared with TrdProcRelationEntityImpl.getDynObjTypeName.
     */
    public static final String ENTITY_NAME = "wf_trdprocrelation";

    public TrdProcRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TrdProcRelationEntity> getManagedEntityClass() {
        return TrdProcRelationEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public String getSelectFields() {
        // Every column the entity's getters read.
        return "id,procinstid,actinstid,commentid,relationvalue,relationtype";
    }

    @Override
    public List<TrdProcRelationEntity> findTrdProcRelationByRelationValAndType(String relationValue, String relationType) {
        // Both filters must match, so the same value under another relation type is not returned;
        // the result can hold several rows.
        EntityQueryBuilder<TrdProcRelationEntity> queryBuilder = createQueryBuilder()
                .addFilter("relationvalue", relationValue)
                .addFilter("relationtype", relationType);
        return findByQueryBuilder(queryBuilder);
    }
}
