/*
 * Holds the auto-approval settings of an audit task as a plain bean. All fields are set and read
 * through accessors, and nothing here evaluates the condition.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import kd.bos.dataentity.entity.LocaleString;
import java.io.Serializable;
import java.util.List;

/**
 * Auto approval of an audit task: when its condition matches, the task is decided automatically with the given decision and opinion.
 */
public class WFAutoAudit {

    /**
     * Starts false, so a new instance asks for no auto approval until it is set.
     */
    private boolean autoAuditWhenMatch;
    /**
     * A decision kept as a free string. It is not checked here against the task's decision
     * options.
     */
    private String autoDecisionWhenMatch;
    private LocaleString autoOpinionWhenMatch;
    private boolean participantAsAutoAuditor;
    private LocaleString processHandler;
    /**
     * May be null. Nothing here ties it to autoAuditWhenMatch, so the flag can be true while no
     * condition is set.
     */
    private WFConditionalRule autoAuditCondition;

    public boolean isAutoAuditWhenMatch() {
        return autoAuditWhenMatch;
    }

    public void setAutoAuditWhenMatch(boolean autoAuditWhenMatch) {
        this.autoAuditWhenMatch = autoAuditWhenMatch;
    }

    public String getAutoDecisionWhenMatch() {
        return autoDecisionWhenMatch;
    }

    public void setAutoDecisionWhenMatch(String autoDecisionWhenMatch) {
        this.autoDecisionWhenMatch = autoDecisionWhenMatch;
    }

    public LocaleString getAutoOpinionWhenMatch() {
        return autoOpinionWhenMatch;
    }

    public void setAutoOpinionWhenMatch(LocaleString autoOpinionWhenMatch) {
        this.autoOpinionWhenMatch = autoOpinionWhenMatch;
    }

    public boolean isParticipantAsAutoAuditor() {
        return participantAsAutoAuditor;
    }

    public void setParticipantAsAutoAuditor(boolean participantAsAutoAuditor) {
        this.participantAsAutoAuditor = participantAsAutoAuditor;
    }

    public LocaleString getProcessHandler() {
        return processHandler;
    }

    public void setProcessHandler(LocaleString processHandler) {
        this.processHandler = processHandler;
    }

    public WFConditionalRule getAutoAuditCondition() {
        return autoAuditCondition;
    }

    public void setAutoAuditCondition(WFConditionalRule autoAuditCondition) {
        this.autoAuditCondition = autoAuditCondition;
    }

    private static final long serialVersionUID = 1L;

}
