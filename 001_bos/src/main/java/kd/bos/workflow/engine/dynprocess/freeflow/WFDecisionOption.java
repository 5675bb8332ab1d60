/*
 * Describes one decision of a task as a plain bean. All fields are null or false until set.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import java.io.Serializable;

/**
 * A decision a task offers: its number, name, audit type (approve, reject...), whether it is the default, and for a reject the nodes it may go back to.
 */
public class WFDecisionOption {

    private String number;
    private LocaleString name;
    private String auditType;
    /**
     * Nothing here keeps at most one option in a list marked as the default; that is up to whoever
     * builds the list.
     */
    private boolean defaultDecision;
    /**
     * Kept whatever the audit type is. The bean does not empty it when auditType is not a reject.
     */
    private List<WFRejectNodesModel> rejectOptions;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }

    public List<WFRejectNodesModel> getRejectOptions() {
        return rejectOptions;
    }

    public void setRejectOptions(List<WFRejectNodesModel> rejectOptions) {
        this.rejectOptions = rejectOptions;
    }

    private static final long serialVersionUID = 1L;

}
