/*
 * Binds to-do groups to the entity named by TASK_TOHANDLEGROUP and loads id, name and rule. It
 * finds groups by their rule text through a query builder.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskToDoGroupEntityManagerImpl extends AbstractEntityManager<TaskToDoGroupEntity>
        implements TaskToDoGroupEntityManager {

    public TaskToDoGroupEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskToDoGroupEntity> getManagedEntityClass() {
        return TaskToDoGroupEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.TASK_TOHANDLEGROUP;
    }

    @Override
    public String getSelectFields() {
        // The id must be loaded even though the group number is not a field, because that number
        // is read from the id.
        return "id,name,rule";
    }

    /**
     * The groups made for the rule text.
     */
    @Override
    public List<TaskToDoGroupEntity> getTaskToDoGroupEntityByRule(String rule) {
        EntityQueryBuilder<TaskToDoGroupEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("rule", rule);
        // Returns a list because nothing here keeps rules unique. Callers that expect one group
        // must handle none or several.
        return findByQueryBuilder(queryBuilder);
    }
}
