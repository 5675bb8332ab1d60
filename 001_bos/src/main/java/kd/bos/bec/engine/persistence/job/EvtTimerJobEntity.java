/*
 * Contract for timer event jobs. It extends ExecuteJob like EvtJobEntity, so a timer job fits
 * wherever an executable job is expected.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * An event center timer job (evt_timerjob): an event job waiting for its due date. It keeps the event fields of the job it came from.
 */
public interface EvtTimerJobEntity extends ExecuteJob {
    String getSrcTraceId();

    void setSrcTraceId(String srcTraceId);

    String getBizKey();

    void setBizKey(String bizKey);

    Long getRootEventInstId();

    void setRootEventInstId(Long rootEventInstId);
}
