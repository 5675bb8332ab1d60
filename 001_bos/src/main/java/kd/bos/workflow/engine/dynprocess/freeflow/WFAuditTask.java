/*
 * An approval node of the free flow model. It is built either empty, as Jackson needs for reading
 * JSON, or inside a process, where its type string is passed up the constructor chain. The fork,
 * join and countersigned flags all start false and are independent of each other and of outSet and
 * inSet.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * An approval task. It may fork into parallel branches (outSet tells when it leaves) or join them
 * (inSet tells when it is entered), and is handled on the bill forms of its bill setting.
 */
public class WFAuditTask extends WFUserTask {

    /**
     * The type that the public process constructor hands up.
     */
    public static final String TYPE = "AuditTask";

    private boolean countersigned;
    private WFBillSetting billSetting;
    private boolean fork;
    private String outSet;
    private boolean join;
    private String inSet;

    public WFAuditTask() {
    }

    public WFAuditTask(WFProcess process) {
        this(process, TYPE);
    }

    /**
     * Lets a subclass such as WFJointAuditTask pass its own type instead of TYPE.
     */
    protected WFAuditTask(WFProcess process, String type) {
        super(process, type);
    }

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

    public String getOutSet() {
        return outSet;
    }

    public void setOutSet(String outSet) {
        this.outSet = outSet;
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

    private static final long serialVersionUID = 1L;

}
