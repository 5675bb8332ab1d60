/*
 * Entity manager for evt_job with the queries the event center needs: jobs to run, lookups by
 * source trace id and by first event instance id, and an insert that reports its outcome as a
 * boolean.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EvtJobEntityManager extends EntityManager<EvtJobEntity> {
    /** Locks and returns the event jobs whose lock expired and that still have retries left. */
    List<EvtJobEntity> findEvtJobsToExecute(Page page);

    boolean insertJobEntity(EvtJobEntity job);

    EvtJobEntity findByTraceId(String srcTraceId);

    List<EvtJobEntity> findByRootEvtInstIds(Long firstEvtInstId);
}
