/*
 * Declares dead-letter job lookups: existence by id, all jobs of a process instance, and whether
 * one of a running job type remains.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DeadLetterJobEntityManager extends EntityManager<DeadLetterJobEntity> {

    boolean exist(Long id);

    List<DeadLetterJobEntity> findJobsByProcessInstanceId(Long processInstanceId);

    /**
     * Whether the process instance has a dead-letter job of a running job type left.
     */
    boolean existRunningDeadLetterJob(Long processInstanceId);
}
