/*
 * Mutable bean with no validation: every field starts null and is filled by setters. getParams
 * returns the stored map itself, so changes a reader makes to that map show in the event.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Map;

/**
 * One delegation relation carried by a delegate or delegate-resume task event.
 */
public class DelegateTaskEventProperties {

    private Long assignorId;
    private Long trusteeId;
    private Long delegateId;
    /**
     * Free-form parameters of the relation, with no fixed keys.
     */
    private Map<String, Object> params;

    public Long getAssignorId() {
        return assignorId;
    }

    public void setAssignorId(Long assignorId) {
        this.assignorId = assignorId;
    }

    public Long getTrusteeId() {
        return trusteeId;
    }

    public void setTrusteeId(Long trusteeId) {
        this.trusteeId = trusteeId;
    }

    public Long getDelegateId() {
        return delegateId;
    }

    public void setDelegateId(Long delegateId) {
        this.delegateId = delegateId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
