/*
 * Models a directed edge of the process graph. Each end is held twice: as an id string (sourceRef,
 * targetRef) and as a resolved element reference. The strings and the references are set
 * separately and nothing here keeps them in step, so code that links the graph must set both. The
 * edge also carries aggregation settings, a bill relationship, the default and dynamic flags and
 * an optional conditional rule. clone builds a fresh instance and fills it through setValues.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

public class SequenceFlow extends FlowElement {
    protected String sourceRef;

    public String getSourceRef() {
        return sourceRef;
    }

    protected String targetRef;

    public String getTargetRef() {
        return targetRef;
    }

    /** The linked elements are left out of the flow's JSON: they link back to it (incoming and outgoing flows). */
    @JsonIgnore
    protected FlowElement targetFlowElement;

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }

    @JsonIgnore
    protected FlowElement sourceFlowElement;

    public FlowElement getSourceFlowElement() {
        return sourceFlowElement;
    }

    protected boolean enableAggregation;

    public boolean isEnableAggregation() {
        return enableAggregation;
    }

    protected String aggregationType;

    public String getAggregationType() {
        return aggregationType;
    }

    protected String aggregationPlugin;

    public String getAggregationPlugin() {
        return aggregationPlugin;
    }

    protected BillRelationshipModel billRelationshipModel;

    public BillRelationshipModel getBillRelationshipModel() {
        return billRelationshipModel;
    }

    /** Ticked "default flow" on the flow's panel: the converter makes it its source's default flow. */
    protected boolean defaultFlow;

    public boolean isDefaultFlow() {
        return defaultFlow;
    }

    /**
     * Unlike the other flags here, dynamic has a setter, so it can change after the flow is built.
     * It is false unless set.
     */
    protected boolean dynamic;

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    protected ConditionalRuleEntityImpl conditionalRule;

    public ConditionalRuleEntityImpl getConditionalRule() {
        return conditionalRule;
    }

    public void setConditionalRule(ConditionalRuleEntityImpl conditionalRule) {
        this.conditionalRule = conditionalRule;
    }

    public void setTargetFlowElement(FlowElement targetFlowElement) {
        this.targetFlowElement = targetFlowElement;
    }

    public void setSourceFlowElement(FlowElement sourceFlowElement) {
        this.sourceFlowElement = sourceFlowElement;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }

    /**
     * setValues is not declared in this class. A field added here reaches the clone only if the
     * setValues this class gets from its supertype copies it.
     */
    @Override
    public SequenceFlow clone() {
        SequenceFlow clone = new SequenceFlow();
        clone.setValues(this);
        return clone;
    }

}
