package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * The strategy for jobs kept in this system's own database.
 */
public interface ILocalJobHandleStrategy extends JobHandleStrategy {

    void insertJobToLocal(ExecuteJob job);

    boolean isLocalJob(String dbRouteKey);

    boolean exsitDeadLetterJob(Long id);
}
