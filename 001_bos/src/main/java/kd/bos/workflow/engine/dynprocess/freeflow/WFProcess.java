/*
 * Builds a free flow model in code and owns its id scheme. Elements join the process in one of two
 * ways: through register, which names a new element by its type and the shared counter seq, or
 * through nextElementId, which counts the ids that already share a prefix. addNextNode starts the
 * chain from the fixed StartEvent id, and getOutgoingFlows later finds those flows again by
 * scanning the element list rather than keeping them apart.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A free flow process of a bill: its elements (nodes and flows, each with an id given here), the
 * nodes that follow its start, its listeners and what bill operations outside the flow do to it.
 */
public class WFProcess {

    public static final String START_ID = "StartEvent";

    private String entraBill;
    private String entraBillId;
    private LocaleString entraBillName;
    private List<WFListener> executionListeners;
    private List<WFBillExceptionOp> billExceptionOp;
    private List<WFFlowElement> flowElements = new ArrayList<>();
    private List<WFFlowElement> nextNodes = new ArrayList<>();
    /**
     * Shared by all element types and never reset, so numbers run across kinds: a node, then a
     * flow, then another node get 1, 2 and 3.
     */
    private int seq;

    /**
     * Gives the element its id (its type and a running number) and adds it to the process.
     */
    void register(WFFlowElement element) {
        // An element that arrives with its own id keeps it unchecked; only a generated id is
        // tested against the list.
        if (element.getId() == null) {
            String id;
            // Loops until the id is unused, skipping one already taken by a hand-set element. For
            // example, with AuditTask_1 present and seq at 0, the next AuditTask gets AuditTask_2.
            do {
                id = element.getType() + "_" + (++seq);
            } while (hasId(id));
            element.setId(id);
        }
        // Each call appends, so register must be called only once per element.
        flowElements.add(element);
    }

    private boolean hasId(String id) {
        for (WFFlowElement existing : flowElements) {
            if (id.equals(existing.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Links the node after the start of the process; returns this process.
     */
    public WFProcess addNextNode(WFFlowElement node) {
        WFSequenceFlow flow = new WFSequenceFlow();
        flow.setSourceRef(START_ID);
        // The node's id is copied here, so the node must already have it. This method does not
        // register the node itself.
        flow.setTargetRef(node.getId());
        register(flow);
        nextNodes.add(node);
        return this;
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

    public List<WFFlowElement> getFlowElements() {
        return flowElements;
    }

    public void setFlowElements(List<WFFlowElement> flowElements) {
        this.flowElements = flowElements;
    }

    /** The flows that leave the start of the process. */
    public List<WFSequenceFlow> getOutgoingFlows() {
        // A new list is built on each call, so changes to the returned list never reach the
        // process.
        List<WFSequenceFlow> flows = new ArrayList<>();
        for (WFFlowElement element : flowElements) {
            if (element instanceof WFSequenceFlow && START_ID.equals(((WFSequenceFlow) element).getSourceRef())) {
                flows.add((WFSequenceFlow) element);
            }
        }
        return flows;
    }

    public List<WFFlowElement> getNextNodes() {
        return nextNodes;
    }

    public void setNextNodes(List<WFFlowElement> nextNodes) {
        this.nextNodes = nextNodes;
    }

    private static final long serialVersionUID = 1L;

    /** The next free id for a node of this kind, such as "AuditTask3". */
    String nextElementId(String kind) {
        int count = 1;
        for (WFFlowElement element : flowElements) {
            // Counts every id that starts with kind, generated ones such as AuditTask_1 included.
            // With AuditTask1 and AuditTask_2 present, count goes from 1 to 3, and the result is
            // AuditTask3.
            if (element.getId() != null && element.getId().startsWith(kind)) {
                count++;
            }
        }
        return kind + count;
    }

}
