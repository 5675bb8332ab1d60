package kd.bos.workflow.bpmn.model;

public class BatchApproveModel extends BaseElement {

    protected boolean batchApprove;

    public boolean isBatchApprove() {
        return batchApprove;
    }

    protected String batchApproveDec;

    public String getBatchApproveDec() {
        return batchApproveDec;
    }

}
