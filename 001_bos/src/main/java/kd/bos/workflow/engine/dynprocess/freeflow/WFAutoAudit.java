package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class WFAutoAudit implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean autoAuditWhenMatch;
    private WFConditionalRule autoAuditCondition;
    private String autoDecisionWhenMatch;
    private LocaleString autoOpinionWhenMatch;
    private boolean participantAsAutoAuditor;
    private LocaleString processHandler;

    public boolean isAutoAuditWhenMatch() {
        return autoAuditWhenMatch;
    }

    public void setAutoAuditWhenMatch(boolean autoAuditWhenMatch) {
        this.autoAuditWhenMatch = autoAuditWhenMatch;
    }

    public WFConditionalRule getAutoAuditCondition() {
        return autoAuditCondition;
    }

    public void setAutoAuditCondition(WFConditionalRule autoAuditCondition) {
        this.autoAuditCondition = autoAuditCondition;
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
}
