/*
 * Models a human task node of a free-flow process. It holds who takes part, the decisions they can
 * pick, whether coordination and transfer are allowed, whether it is countersigned, its bill
 * setting, and the fork and join flags with the inSet and outSet strings. It is a plain bean whose
 * constructors differ only in how the type reaches WFFlowElement. The constructor taking a process
 * passes TYPE, and the protected one lets a subclass pass its own type while sharing these fields.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

/**
 * A task done by people: its participants, the decisions it offers and whether it may be
 * coordinated or transferred.
 */
public class WFUserTask extends WFFlowElement {

    public static final String TYPE = "UserTask";

    private WFParticipantModel participant;
    /**
     * The list stays null until setDecisionOptions is called.
     */
    private List<WFDecisionOption> decisionOptions;
    private boolean allowCoordinate;
    private boolean allowTransfer;

    /**
     * Sets no type and no process, unlike the constructors that take a process.
     */
    public WFUserTask() {
    }

    public WFUserTask(WFProcess process) {
        // Delegates with TYPE, so a plain user task is tagged "UserTask".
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
        // Returns the list as held rather than a copy, so changes made by the caller show in the
        // task.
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

    private static final long serialVersionUID = 1L;

    private boolean countersigned;

    private WFBillSetting billSetting;

    private boolean fork;

    private boolean join;

    /**
     * inSet and outSet are kept as plain strings, and nothing here reads their format.
     */
    private String inSet;

    private String outSet;

    public boolean isCountersigned() {
        return countersigned;
    }

    public void setCountersigned(boolean countersigned) {
        this.countersigned = countersigned;
    }

    public WFBillSetting getBillSetting() {
        return billSetting;
    }

    public void setBillSetting(WFBillSetting billSetting) {
        this.billSetting = billSetting;
    }

    public boolean isFork() {
        return fork;
    }

    public void setFork(boolean fork) {
        this.fork = fork;
    }

    public boolean isJoin() {
        return join;
    }

    public void setJoin(boolean join) {
        this.join = join;
    }

    public String getInSet() {
        return inSet;
    }

    public void setInSet(String inSet) {
        this.inSet = inSet;
    }

    public String getOutSet() {
        return outSet;
    }

    public void setOutSet(String outSet) {
        this.outSet = outSet;
    }

}
