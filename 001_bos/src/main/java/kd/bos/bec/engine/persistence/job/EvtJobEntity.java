/*
 * Contract for evt_job rows as executable jobs. EvtJobEntityImpl maps the three event accessors
 * here to srcTraceId, bizKey and rootEventInstId.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * A job of the business event center (evt_job): the workflow job fields plus the trace it came
 * from, the business key of the event and the first event instance of its chain.
 */
public interface EvtJobEntity extends ExecuteJob {
    String getSrcTraceId();

    void setSrcTraceId(String srcTraceId);

    String getBizKey();

    void setBizKey(String bizKey);

    Long getRootEventInstId();

    void setRootEventInstId(Long rootEventInstId);
}
