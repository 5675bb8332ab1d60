/*
 * Entity manager for evt_timerjob that adds one paged query for jobs that are due and free to
 * take.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EvtTimerJobEntityManager extends EntityManager<EvtTimerJobEntity> {
    /** The timer jobs that are due and not locked by a live owner, earliest due date first. */
    List<EvtTimerJobEntity> findEvtTimerJobsToExecute(Page page);
}
