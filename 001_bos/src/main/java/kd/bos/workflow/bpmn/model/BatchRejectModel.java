package kd.bos.workflow.bpmn.model;

public class BatchRejectModel extends BaseElement {

    protected boolean batchReject;

    public boolean isBatchReject() {
        return batchReject;
    }

    protected String batchRejectDec;

    public String getBatchRejectDec() {
        return batchRejectDec;
    }

    protected String batchRejectNode;

    public String getBatchRejectNode() {
        return batchRejectNode;
    }

}
