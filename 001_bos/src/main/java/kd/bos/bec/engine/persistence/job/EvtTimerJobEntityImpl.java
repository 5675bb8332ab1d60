/*
 * Maps the timer job's three event fields onto its wrapped dynamic object. It uses the same
 * property names as EvtJobEntityImpl and EvtDeadLetterJobEntityImpl, and those names appear in the
 * timer manager's select fields.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntityImpl;

public class EvtTimerJobEntityImpl extends AbstractJobEntityImpl implements EvtTimerJobEntity {
    private static final long serialVersionUID = 1L;

    public EvtTimerJobEntityImpl() {
    }

    public EvtTimerJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getSrcTraceId() {
        return this.dynamicObject.getString("srcTraceId");
    }

    @Override
    public void setSrcTraceId(String srcTraceId) {
        this.dynamicObject.set("srcTraceId", srcTraceId);
    }

    @Override
    public String getBizKey() {
        return this.dynamicObject.getString("bizKey");
    }

    @Override
    public void setBizKey(String bizKey) {
        this.dynamicObject.set("bizKey", bizKey);
    }

    @Override
    public Long getRootEventInstId() {
        // getLong yields a primitive long, and normalizeId turns it into the Long that callers
        // receive.
        return WfUtils.normalizeId(this.dynamicObject.getLong("rootEventInstId"));
    }

    @Override
    public void setRootEventInstId(Long rootEventInstId) {
        this.dynamicObject.set("rootEventInstId", rootEventInstId);
    }
}
