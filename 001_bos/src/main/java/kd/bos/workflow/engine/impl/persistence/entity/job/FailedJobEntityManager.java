/*
 * Splits copying into the failed-job table by source, so timer rows and dead-letter rows each get
 * their own method.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.algo.Row;

/**
 * Keeps the jobs of closed processes that have to be handled again (t_wf_failedjob): a timer or
 * dead-letter job is copied there before it is deleted.
 */
public interface FailedJobEntityManager {

    void createFailedJobByTimerJob(Row timerJob);

    void createFailedJobByDeadLetterJob(Row deadLetterJob);
}
