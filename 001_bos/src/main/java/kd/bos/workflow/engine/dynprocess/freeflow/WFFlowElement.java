/*
 * Builds the graph of a free flow model, which is written to and read from JSON. Through
 * @JsonTypeInfo, each element's class name is stored under @class, so subclasses read back as
 * themselves. An element made with a process registers itself there; addNextNode then creates a
 * flow from this id to the node's id, keeps it, registers it and records the node. The process
 * link lives only in memory, so an element read from JSON registers no new flows.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import java.io.Serializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An element of a free flow process: a node or a sequence flow. A node made for a process gets its
 * id there and knows the nodes that follow it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public class WFFlowElement {

    private String id;
    private String type;
    private LocaleString name;
    private Map<String, Object> extProps;
    private List<WFFlowElement> nextNodes = new ArrayList<>();
    /** Not serialized: the process already holds its elements. */
    private transient WFProcess process;

    public WFFlowElement() {
    }

    protected WFFlowElement(WFProcess process, String type) {
        this.type = type;
        this.process = process;
        if (process != null) {
            process.register(this);
        }
    }

    /**
     * Links the node after this one by a plain sequence flow; returns this element, so that more
     * following nodes (parallel branches) can be added.
     */
    public WFFlowElement addNextNode(WFFlowElement node) {
        return addNextNode(node, new WFSequenceFlow());
    }

    /**
     * Links the node after this one by the given sequence flow (with its condition); returns this
     * element.
     */
    public WFFlowElement addNextNode(WFFlowElement node, WFSequenceFlow flow) {
        // The ids are copied now, so the node must already have its id; a node whose id is set
        // later leaves this flow's targetRef null.
        flow.setSourceRef(id);
        flow.setTargetRef(node.getId());
        outgoingFlows.add(flow);
        if (process != null) {
            process.register(flow);
        }
        nextNodes.add(node);
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    /**
     * Left out of the JSON, so after reading the links remain only as outgoingFlows and their
     * refs, and nextNodes is an empty list.
     */
    @JsonIgnore
    public List<WFFlowElement> getNextNodes() {
        return nextNodes;
    }

    public void setNextNodes(List<WFFlowElement> nextNodes) {
        this.nextNodes = nextNodes;
    }

    private static final long serialVersionUID = 1L;

    private List<WFSequenceFlow> outgoingFlows = new ArrayList<>();

    /** A node of the process: it gets the next id of its kind in the process and joins it. */
    protected WFFlowElement(WFProcess process) {
        // Drops the first two characters of the simple class name, so WFAuditTask asks for the
        // kind AuditTask. The element is added to the list directly rather than through register,
        // and its type and process stay unset.
        this.id = process.nextElementId(getClass().getSimpleName().substring(2));
        process.getFlowElements().add(this);
    }

    public List<WFSequenceFlow> getOutgoingFlows() {
        return outgoingFlows;
    }

}
