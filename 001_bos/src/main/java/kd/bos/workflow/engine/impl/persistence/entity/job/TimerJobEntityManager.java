/*
 * Declares timer-job lookups by process instance and by one or many business keys, the latter with
 * a field list the caller chooses. It also declares the scan for due jobs, which a Page bounds.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TimerJobEntityManager extends EntityManager<TimerJobEntity> {

    List<TimerJobEntity> findJobsByProcessInstanceId(Long processInstanceId);

    List<TimerJobEntity> findJobsByBusinessKey(String businessKey, String fields);

    List<TimerJobEntity> findJobsByBusinessKeys(List<String> businessKeys, String fields);

    /** The timer jobs that are due and not locked by a running acquisition, earliest first. */
    List<TimerJobEntity> findTimerJobsToExecute(Page page);
}
