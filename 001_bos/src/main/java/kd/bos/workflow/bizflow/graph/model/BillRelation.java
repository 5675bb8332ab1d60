/*
 * Holds one node of a bill relation graph: the bill's identity (business key, entity number and
 * name, bill number, status, activity instance), its links to source and target relations and to
 * the sequence flows in and out, the flow element drawn for it, and its position and size.
 * Equality and hash rest on the business key alone, so two relations of the same bill collapse
 * into one in sets and maps. copy() duplicates a node by reflection and gives the duplicate link
 * lists of its own.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import kd.bos.workflow.bpmn.model.FlowElement;
import java.util.List;
import java.util.Objects;
import kd.bos.workflow.bpmn.model.SequenceFlow;

public class BillRelation {

    private boolean root;

    public boolean isRoot() {
        return root;
    }

    private boolean virtual;

    public boolean isVirtual() {
        return virtual;
    }

    /**
     * getTargets and getSources hand out the live list, so adding to it links this node;
     * setTargets and setSources put the caller's own list in place.
     */
    private List<BillRelation> targets = new ArrayList<>();

    public List<BillRelation> getTargets() {
        return targets;
    }

    private boolean shadow;

    public boolean isShadow() {
        return shadow;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    private int x;

    public void setX(int x) {
        this.x = x;
    }

    private int y;

    public void setY(int y) {
        this.y = y;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    private String businessKey;

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public void setTargets(List<BillRelation> targets) {
        this.targets = targets;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    private FlowElement self;

    /** The node drawn for the relation; its id is the relation's resource id. */
    public void setSelf(FlowElement self) {
        this.self = self;
        // Passing null clears the resource id too; no other setter writes resourceId, so it
        // follows the last self set or the value copy() carried over.
        this.resourceId = self == null ? null : self.getId();
    }

    private List<BillRelation> sources = new ArrayList<>();

    public List<BillRelation> getSources() {
        return sources;
    }

    public FlowElement getSelf() {
        return self;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public void setSources(List<BillRelation> sources) {
        this.sources = sources;
    }

    private String entityName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private String billNo;

    public String getBillNo() {
        return billNo;
    }

    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    private Long activityInstId;

    public Long getActivityInstId() {
        return activityInstId;
    }

    /**
     * Each relation creates its own card data, but copy() gives the duplicate this same
     * BillCardData object, because only List fields get new containers.
     */
    protected BillCardData cardData = new BillCardData();

    public BillCardData getCardData() {
        return cardData;
    }

    private List<SequenceFlow> srcFlows = new ArrayList<>();

    public List<SequenceFlow> getSrcFlows() {
        return srcFlows;
    }

    private List<SequenceFlow> tgtFlows = new ArrayList<>();

    public List<SequenceFlow> getTgtFlows() {
        return tgtFlows;
    }

    private String resourceId;

    public String getResourceId() {
        return resourceId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    private String status;

    public String getStatus() {
        return status;
    }

    /** The card's size, as the render draws it (216 x 132). */
    private int height = 132;

    public int getHeight() {
        return height;
    }

    private int width = 216;

    public int getWidth() {
        return width;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setActivityInstId(Long activityInstId) {
        this.activityInstId = activityInstId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Copies of one bill (the render finds a bill reached from several sources by them) are equal. */
    @Override
    public boolean equals(Object obj) {
        // Relations without a business key are equal to each other, since Objects.equals(null,
        // null) is true; an instance of a subclass with the same key also counts as equal.
        return obj instanceof BillRelation && Objects.equals(businessKey, ((BillRelation) obj).businessKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal relations land in the same
        // bucket.
        return Objects.hashCode(businessKey);
    }

    /** A relation node with the same bill data; its sources and targets lists are its own. */
    public BillRelation copy() {
        BillRelation copy = new BillRelation();
        // Only fields declared in BillRelation are copied, and the result is always a plain
        // BillRelation, even when this object is a subclass.
        for (java.lang.reflect.Field field : BillRelation.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(this);
                // The new lists hold the same relation and flow objects, so adding a target to the
                // copy leaves this node's list unchanged, while the shared elements stay shared.
                field.set(copy, value instanceof java.util.List ? new java.util.ArrayList<>((java.util.List<?>) value) : value);
            } catch (IllegalAccessException e) {
                // A reflection failure is rethrown unchecked, so copy() declares no checked
                // exception.
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }
}
