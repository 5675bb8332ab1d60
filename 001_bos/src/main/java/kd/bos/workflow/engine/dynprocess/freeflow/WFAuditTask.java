package kd.bos.workflow.engine.dynprocess.freeflow;

/** An approval node of a free flow. */
public class WFAuditTask extends WFUserTask {

    private static final long serialVersionUID = 1L;

    public WFAuditTask(WFProcess process) {
        super(process);
    }

    /** For reading the node back from JSON. */
    protected WFAuditTask() {
    }
}
