/*
 * Binds task marks to the entity named by the TASK_MARK constant and loads id, number, name and
 * value. The lookup by number builds a query with the number as its only filter and asks for a
 * single match.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskMarkEntityManagerImpl extends AbstractEntityManager<TaskMarkEntity> implements TaskMarkEntityManager {

    public TaskMarkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskMarkEntity> getManagedEntityClass() {
        return TaskMarkEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.TASK_MARK;
    }

    @Override
    public String getSelectFields() {
        // These four fields are all that the mark entity reads.
        return "id,number,name,value";
    }

    /**
     * The mark with the given number, or null.
     */
    @Override
    public TaskMarkEntity getTaskMarkEntityByNumber(String number) {
        EntityQueryBuilder<TaskMarkEntity> queryBuilder = createQueryBuilder();
        // A null number is passed to the filter unchanged.
        queryBuilder.addFilter("number", number);
        return findOneByCondition(queryBuilder);
    }
}
