/*
 * Adds three event accessors to the shared job fields. Unlike EvtJobEntity and EvtTimerJobEntity,
 * it extends AbstractJobEntity rather than ExecuteJob.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;

/**
 * An event center dead-letter job (evt_deadletterjob): an event job that failed for good and waits for a manual retry. It keeps the event fields of the job it came from.
 */
public interface EvtDeadLetterJobEntity extends AbstractJobEntity {
    String getSrcTraceId();

    void setSrcTraceId(String srcTraceId);

    String getBizKey();

    void setBizKey(String bizKey);

    Long getRootEventInstId();

    void setRootEventInstId(Long rootEventInstId);
}
