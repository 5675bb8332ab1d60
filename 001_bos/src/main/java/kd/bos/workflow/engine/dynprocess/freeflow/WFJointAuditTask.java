/*
 * Goes through the protected WFAuditTask constructor, so the node carries the type JointAuditTask
 * rather than AuditTask. businessModel is a free string, null until set.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * An approval by several people together; the business model tells how their votes decide
 * (passByOne...).
 */
public class WFJointAuditTask extends WFAuditTask {

    public static final String TYPE = "JointAuditTask";

    private String businessModel;

    public WFJointAuditTask() {
    }

    public WFJointAuditTask(WFProcess process) {
        super(process, TYPE);
    }

    public String getBusinessModel() {
        return businessModel;
    }

    public void setBusinessModel(String businessModel) {
        this.businessModel = businessModel;
    }

    private static final long serialVersionUID = 1L;

}
