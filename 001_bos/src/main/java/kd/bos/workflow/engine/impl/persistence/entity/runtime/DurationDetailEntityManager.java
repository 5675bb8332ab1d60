/*
 * Manages duration-detail records and counts a task's manual suspensions that have not been undone
 * yet.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DurationDetailEntityManager extends EntityManager<DurationDetailEntity> {

    Long getManualSuspendDurationsCountByTaskId(Long taskId);
}
