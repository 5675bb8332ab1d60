/*
 * Declares the job-lifecycle operations the event center's asynchronous executor relies on;
 * DefaultEvtJobManager implements them.
 */
package kd.bos.bec.engine.asyncexecutor;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.workflow.engine.impl.Page;

/**
 * Creates and moves the jobs of the business event center: the dispatch job of a triggered
 * event, one service job per matching subscription, and the timer and dead-letter copies of a
 * failed job.
 */
public interface EvtJobManager {
    /** A dispatch job for a triggered event; the caller inserts it. */
    EvtJobEntity createEventDispatchJob(Map<String, Object> params);

    /** A service job of the given handler type for one subscription, inserted at once. */
    EvtJobEntity createCommonEvtJob(EventDispatchContext ctx, String jobHandlerType);

    /** Sends the jobs to the job queue once the current command has committed. */
    void eventSendMqdirct(List<EvtJobEntity> jobs);

    /**
     * Creates a retry copy that is due later and has one retry fewer, and leaves removing the
     * executable job to the caller.
     */
    EvtTimerJobEntity moveEvtJobToTimerJob(EvtJobEntity job);

    /**
     * Creates a dead-letter copy under the job's id, with the given exception's stack trace or,
     * without one, the job's own message.
     */
    EvtDeadLetterJobEntity moveEvtJobToDeadLetterJob(EvtJobEntity job, Throwable exception);

    /**
     * Replaces a due timer job with a new executable job, deletes the timer, queues the new job
     * and appends a move note to sb.
     */
    EvtJobEntity moveEvtTimerJobToExecutableJob(EvtTimerJobEntity timerJob, StringBuilder sb);

    /**
     * Returns the timer jobs that are due, one page at a time.
     */
    List<EvtTimerJobEntity> findEvtTimerJobsToExecute(Page page);

    /** A dead-letter job back to the executable jobs with the given retries, sent at once. */
    EvtJobEntity moveEvtDeadLetterJobToExecutableJob(Long deadLetterJobId, int retries);
}
