/*
 * Holds one cell of the designer graph as a mutable bean that JSON mappers fill and write back.
 * The setters for properties, child shapes and outgoing edges turn null into an empty collection,
 * so callers can iterate without checks. When Jackson reads the JSON, the properties key goes
 * through readProperties, which turns the map into fastjson objects. A cell's identity is its
 * resource id alone, so cells match in sets and list lookups whatever their geometry or settings.
 * isEdge tells sequence flows from nodes by the stencil id, and updateGeometry takes the bounds
 * and dockers from another instance of the same cell.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * One cell of the designer's graph JSON (the process itself, a node or an edge): its resource id,
 * stencil, properties, nested shapes, outgoing edges, the target of an edge and its geometry.
 * A pasted cell also carries the id, page and full name of the cell it was copied from.
 */
public class GraphCell implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The stencil id that marks an edge; isEdge compares it case-sensitively.
     */
    private static final String EDGE = "SequenceFlow";

    private String resourceId;
    private GraphStencil stencil;
    /**
     * Insertion-ordered, so settings keep the order in which they were read or put.
     */
    private Map<String, Object> properties = new LinkedHashMap<>();
    private List<GraphCell> childShapes = new ArrayList<>();
    private List<GraphItem> outgoing = new ArrayList<>();
    /**
     * Only edges set it, to the cell the flow leads to; nodes leave it null.
     */
    private GraphItem target;
    private Map<String, Object> bounds;
    private List<Object> dockers;
    private String originId;
    private String originPageId;
    private String fullName;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public GraphStencil getStencil() {
        return stencil;
    }

    public void setStencil(GraphStencil stencil) {
        this.stencil = stencil;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        // A null argument becomes a fresh empty map, so getProperties never returns null.
        this.properties = properties == null ? new LinkedHashMap<>() : properties;
    }

    /** The settings read from the model's JSON, as JSON objects and arrays at every level, as the panels take them. */
    @JsonSetter("properties")
    private void readProperties(Map<String, Object> properties) {
        // Routing the converted map through setProperties keeps the rule that the properties are
        // never null.
        setProperties((JSONObject) JSON.toJSON(properties));
    }

    public List<GraphCell> getChildShapes() {
        return childShapes;
    }

    public void setChildShapes(List<GraphCell> childShapes) {
        this.childShapes = childShapes == null ? new ArrayList<>() : childShapes;
    }

    public List<GraphItem> getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(List<GraphItem> outgoing) {
        this.outgoing = outgoing == null ? new ArrayList<>() : outgoing;
    }

    public GraphItem getTarget() {
        return target;
    }

    public void setTarget(GraphItem target) {
        this.target = target;
    }

    public Map<String, Object> getBounds() {
        return bounds;
    }

    public void setBounds(Map<String, Object> bounds) {
        this.bounds = bounds;
    }

    public List<Object> getDockers() {
        return dockers;
    }

    public void setDockers(List<Object> dockers) {
        this.dockers = dockers;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public String getOriginPageId() {
        return originPageId;
    }

    public void setOriginPageId(String originPageId) {
        this.originPageId = originPageId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /** An edge (a sequence flow) joins two nodes; every other cell is a node. */
    @JSONField(serialize = false)
    public boolean isEdge() {
        // A cell without a stencil counts as a node.
        return stencil != null && EDGE.equals(stencil.getId());
    }

    /** A cell is the same cell as one with its resource id (the designer sends copies of the cells). */
    @Override
    public boolean equals(Object obj) {
        // The instanceof test lets subclasses compare equal to a plain cell. Two cells whose
        // resource ids are both null are equal, because Objects.equals treats two nulls as equal.
        return obj instanceof GraphCell && Objects.equals(resourceId, ((GraphCell) obj).resourceId);
    }

    @Override
    public int hashCode() {
        // Uses only resourceId, like equals, so hashing stays consistent with equality; a null id
        // hashes to 0.
        return Objects.hashCode(resourceId);
    }

    /** Takes the position and bend points of the same cell as the designer now draws it. */
    public void updateGeometry(GraphCell cell) {
        // Copies the references and not the contents, so afterwards both cells share one bounds
        // map and one dockers list, and a change through either cell shows in both.
        this.bounds = cell.getBounds();
        this.dockers = cell.getDockers();
    }
}
