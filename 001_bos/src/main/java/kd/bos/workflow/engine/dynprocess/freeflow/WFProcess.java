package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A free flow: the bill it runs for, its listeners and bill exception operations, and its nodes;
 * the first node is linked to the process itself with addNextNode.
 */
public class WFProcess extends WFFlowElement {

    private static final long serialVersionUID = 1L;
    private String entraBill;
    private String entraBillId;
    private LocaleString entraBillName;
    private List<WFListener> executionListeners;
    private List<WFBillExceptionOp> billExceptionOp;

    private List<WFFlowElement> flowElements = new ArrayList<>();

    public List<WFFlowElement> getFlowElements() {
        return flowElements;
    }

    public void setFlowElements(List<WFFlowElement> flowElements) {
        this.flowElements = flowElements;
    }

    /** The next free id for a node of this kind, such as "AuditTask3". */
    String nextElementId(String kind) {
        int count = 1;
        for (WFFlowElement element : flowElements) {
            if (element.getId() != null && element.getId().startsWith(kind)) {
                count++;
            }
        }
        return kind + count;
    }

    public String getEntraBill() {
        return entraBill;
    }

    public void setEntraBill(String entraBill) {
        this.entraBill = entraBill;
    }

    public String getEntraBillId() {
        return entraBillId;
    }

    public void setEntraBillId(String entraBillId) {
        this.entraBillId = entraBillId;
    }

    public LocaleString getEntraBillName() {
        return entraBillName;
    }

    public void setEntraBillName(LocaleString entraBillName) {
        this.entraBillName = entraBillName;
    }

    public List<WFListener> getExecutionListeners() {
        return executionListeners;
    }

    public void setExecutionListeners(List<WFListener> executionListeners) {
        this.executionListeners = executionListeners;
    }

    public List<WFBillExceptionOp> getBillExceptionOp() {
        return billExceptionOp;
    }

    public void setBillExceptionOp(List<WFBillExceptionOp> billExceptionOp) {
        this.billExceptionOp = billExceptionOp;
    }
}
