/*
 * Loads navigation nodes from wf_tasknavigation, reading the fields named in getSelectFields and
 * wrapping each row as a TaskCenterNavigationEntityImpl. The per-user lookup filters on the userid
 * column alone.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskCenterNavigationEntityManagerImpl extends AbstractEntityManager<TaskCenterNavigationEntity>
        implements TaskCenterNavigationEntityManager {

    public TaskCenterNavigationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskCenterNavigationEntity> getManagedEntityClass() {
        return TaskCenterNavigationEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_tasknavigation";
    }

    @Override
    public String getSelectFields() {
        // userid is selected though the node class has no getter for it. Keep the other names in
        // step with the fields the node's getters read.
        return "id,number,name,parentid,activitstate,taskcenterruleid,userid";
    }

    /** The user's own navigation nodes. */
    @Override
    public List<TaskCenterNavigationEntity> getNavigationByUserid(Long userId) {
        EntityQueryBuilder<TaskCenterNavigationEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("userid", userId);
        return findByQueryBuilder(queryBuilder);
    }
}
