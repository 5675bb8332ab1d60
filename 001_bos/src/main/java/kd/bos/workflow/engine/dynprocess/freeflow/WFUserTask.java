package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

/**
 * A task done by people: its participants, the decisions it offers and whether it may be
 * coordinated or transferred.
 */
public class WFUserTask extends WFFlowElement {

    public static final String TYPE = "UserTask";

    private WFParticipantModel participant;
    private List<WFDecisionOption> decisionOptions;
    private boolean allowCoordinate;
    private boolean allowTransfer;

    public WFUserTask() {
    }

    public WFUserTask(WFProcess process) {
        this(process, TYPE);
    }

    protected WFUserTask(WFProcess process, String type) {
        super(process, type);
    }

    public WFParticipantModel getParticipant() {
        return participant;
    }

    public void setParticipant(WFParticipantModel participant) {
        this.participant = participant;
    }

    public List<WFDecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<WFDecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }

    public boolean isAllowCoordinate() {
        return allowCoordinate;
    }

    public void setAllowCoordinate(boolean allowCoordinate) {
        this.allowCoordinate = allowCoordinate;
    }

    public boolean isAllowTransfer() {
        return allowTransfer;
    }

    public void setAllowTransfer(boolean allowTransfer) {
        this.allowTransfer = allowTransfer;
    }
}
