package kd.bos.workflow.engine.dynprocess.freeflow;

/** A joint approval node of a free flow: several handlers decide together by its business model. */
public class WFJointAuditTask extends WFAuditTask {

    private static final long serialVersionUID = 1L;
    private String businessModel;

    public WFJointAuditTask(WFProcess process) {
        super(process);
    }

    /** For reading the node back from JSON. */
    protected WFJointAuditTask() {
    }

    public String getBusinessModel() {
        return businessModel;
    }

    public void setBusinessModel(String businessModel) {
        this.businessModel = businessModel;
    }
}
