/*
 * Extends UserTask with the settings of an approval node. They cover check points, reject and
 * go-back, the repeater, participant strategy and range, add-sign messages and buttons. They also
 * cover batch approve and reject, preset comments, process attachments, scheme entries and the
 * approval message. Sub models are held by reference and start as null, so readers must check each
 * one before use. Only addSignMsg, dynamicReject and countersigned have setters here; the other
 * fields can be set through BaseElement.setValues or subclasses.
 */
package kd.bos.workflow.bpmn.model;

import java.util.Map;

public class AuditTask extends UserTask {
    protected AuditPointModel auditPointModel;

    public AuditPointModel getAuditPointModel() {
        return auditPointModel;
    }

    /**
     * Primitive flags like this one default to false when nothing sets them.
     */
    protected boolean allowRejectAndGoBack;

    public boolean isAllowRejectAndGoBack() {
        return allowRejectAndGoBack;
    }

    protected boolean repeaterbtn;

    public boolean isRepeaterbtn() {
        return repeaterbtn;
    }

    protected String repeaterModel;

    public String getRepeaterModel() {
        return repeaterModel;
    }

    protected ParticipantStrategy participantStrategy;

    public ParticipantStrategy getParticipantStrategy() {
        return participantStrategy;
    }

    /**
     * The setter stores the given map itself, so later changes to that map show here.
     */
    protected Map<String,String> addSignMsg;

    public Map<String,String> getAddSignMsg() {
        return addSignMsg;
    }

    public void setAddSignMsg(Map<String,String> addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    protected boolean adjacentnodeonly;

    public boolean isAdjacentnodeonly() {
        return adjacentnodeonly;
    }

    protected boolean dynamicReject;

    public boolean isDynamicReject() {
        return dynamicReject;
    }

    public void setDynamicReject(boolean dynamicReject) {
        this.dynamicReject = dynamicReject;
    }

    protected BtnModel btnModel;

    public BtnModel getBtnModel() {
        return btnModel;
    }

    protected BatchApproveModel batchApprove;

    public BatchApproveModel getBatchApprove() {
        return batchApprove;
    }

    protected BatchRejectModel batchReject;

    public BatchRejectModel getBatchReject() {
        return batchReject;
    }

    protected ParticipantRangeSettingModel participantRangeSetting;

    public ParticipantRangeSettingModel getParticipantRangeSetting() {
        return participantRangeSetting;
    }

    protected AuditCommentModel auditCommentModel;

    public AuditCommentModel getAuditCommentModel() {
        return auditCommentModel;
    }

    /**
     * Unlike most flags in this class, this one can be changed through its setter.
     */
    protected boolean countersigned;

    public boolean isCountersigned() {
        return countersigned;
    }

    public void setCountersigned(boolean countersigned) {
        this.countersigned = countersigned;
    }

    protected boolean allowUploadProcAttach;

    public boolean isAllowUploadProcAttach() {
        return allowUploadProcAttach;
    }

    protected AdvAppSchemeModel advAppSchemeModel;

    public AdvAppSchemeModel getAdvAppSchemeModel() {
        return advAppSchemeModel;
    }

    /** Whether the node takes the same approval message or, "custom", its own (customAuditMsg), as its node-control tab sets them. */
    protected String useSameAuditMsg;

    public String getUseSameAuditMsg() {
        return useSameAuditMsg;
    }

    protected String customAuditMsg;

    public String getCustomAuditMsg() {
        return customAuditMsg;
    }

}
