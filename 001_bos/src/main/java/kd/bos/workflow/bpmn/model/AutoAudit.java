/*
 * Holds a node's automatic approval rule: a match flag, a condition, the decision and opinion to
 * apply on a match, a process handler and whether participants act as auto auditors. clone makes a
 * shallow copy, so the copy shares the condition object and strings with the original.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

public class AutoAudit extends BaseElement implements Cloneable {

    protected boolean autoAuditWhenMatch;

    public boolean isAutoAuditWhenMatch() {
        return autoAuditWhenMatch;
    }

    protected ConditionalRuleEntityImpl autoAuditCondition;

    public ConditionalRuleEntityImpl getAutoAuditCondition() {
        return autoAuditCondition;
    }

    protected String autoDecisionWhenMatch;

    public String getAutoDecisionWhenMatch() {
        return autoDecisionWhenMatch;
    }

    protected String autoOpinionWhenMatch;

    public String getAutoOpinionWhenMatch() {
        return autoOpinionWhenMatch;
    }

    protected String processHandler;

    public String getProcessHandler() {
        return processHandler;
    }

    /**
     * Boxed but starts as false, so it is non-null unless a null is set or copied in.
     */
    protected Boolean participantAsAutoAuditor = false;

    public Boolean getParticipantAsAutoAuditor() {
        return participantAsAutoAuditor;
    }

    public void setParticipantAsAutoAuditor(Boolean participantAsAutoAuditor) {
        this.participantAsAutoAuditor = participantAsAutoAuditor;
    }


    @Override
    public AutoAudit clone() {
        try {
            return (AutoAudit) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable; wrapping the exception
            // keeps clone free of a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
