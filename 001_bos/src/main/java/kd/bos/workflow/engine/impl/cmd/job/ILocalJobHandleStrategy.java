/*
 * Adds to the job handle strategy what only the engine's own store offers: taking in a job copy,
 * telling whether a database route key is local, and checking for a dead letter job by id.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * The strategy for the jobs kept in this engine's own store: it also takes in copies of jobs from
 * other stores and tells whether a database route is its own.
 */
public interface ILocalJobHandleStrategy extends JobHandleStrategy {

    void insertJobToLocal(ExecuteJob job);

    boolean isLocalJob(String dbRouteKey);

    boolean exsitDeadLetterJob(Long id);

}
