package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An element of a free flow (a process put together in code): its id and name, and the nodes it
 * leads to through sequence flows, linked with addNextNode. As JSON each element names its kind,
 * and the next nodes are left out (the outgoing flows name them).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public class WFFlowElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private LocaleString name;
    private Map<String, Object> extProps;
    private List<WFSequenceFlow> outgoingFlows = new ArrayList<>();
    private List<WFFlowElement> nextNodes = new ArrayList<>();

    public WFFlowElement() {
    }

    /** A node of the process: it gets the next id of its kind in the process and joins it. */
    protected WFFlowElement(WFProcess process) {
        this.id = process.nextElementId(getClass().getSimpleName().substring(2));
        process.getFlowElements().add(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> getExtProps() {
        return extProps;
    }

    public void setExtProps(Map<String, Object> extProps) {
        this.extProps = extProps;
    }

    public List<WFSequenceFlow> getOutgoingFlows() {
        return outgoingFlows;
    }

    @JsonIgnore
    public List<WFFlowElement> getNextNodes() {
        return nextNodes;
    }

    /** Leads from this element to the node by a plain sequence flow; returns this element for the next branch. */
    public WFFlowElement addNextNode(WFFlowElement node) {
        return addNextNode(node, new WFSequenceFlow());
    }

    /** Leads from this element to the node by the given sequence flow; returns this element for the next branch. */
    public WFFlowElement addNextNode(WFFlowElement node, WFSequenceFlow flow) {
        flow.setSourceRef(id);
        flow.setTargetRef(node.getId());
        outgoingFlows.add(flow);
        nextNodes.add(node);
        return this;
    }
}
