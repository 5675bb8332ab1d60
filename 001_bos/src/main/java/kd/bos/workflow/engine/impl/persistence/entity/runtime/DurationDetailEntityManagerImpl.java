/*
 * Supplies the class, entity name and columns for duration-detail records, and counts a task's
 * open manual suspensions by combining three filters in one count query.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * @see DurationDetailEntity
 */
public class DurationDetailEntityManagerImpl extends AbstractEntityManager<DurationDetailEntity>
        implements DurationDetailEntityManager {

    /**
     * Value of the type column that marks a suspension made by hand; rows with any other type are
     * not counted.
     */
    public static final String MANUALSUSPEND = "manualSuspend";

    public DurationDetailEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DurationDetailEntity> getManagedEntityClass() {
        return DurationDetailEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.DURATIONDETAIL;
    }

    @Override
    public String getSelectFields() {
        return "id,processinstanceid,activityid,jobid,taskid,type,starttime,undosuspendtime";
    }

    /** The manual suspensions of the task that are still open (not undone yet). */
    @Override
    public Long getManualSuspendDurationsCountByTaskId(Long taskId) {
        // All three filters must hold: the same task, type manualSuspend, and no undosuspendtime.
        // An undone suspension has that time set and drops out, so two suspends of which one was
        // undone count as 1.
        return countByFilter("id", new QFilter[] {new QFilter("taskid", "=", taskId),
                new QFilter("type", "=", MANUALSUSPEND), new QFilter("undosuspendtime", "is null", null)}, false);
    }
}
