/*
 * Describes one link between two elements of a free-flow process by the ids of its source and
 * target, whether it is the default way out, and the conditional rule that guards it. The
 * constructor sets the element type through setType, so a reader of the element can tell a link
 * from a task by its type string.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * The flow from one node to the next; a non-default flow is taken when its condition holds.
 */
public class WFSequenceFlow extends WFFlowElement {

    public static final String TYPE = "SequenceFlow";

    /**
     * These are the ids of the elements at each end, not references to them, and nothing here
     * checks that they exist.
     */
    private String sourceRef;
    private String targetRef;
    private boolean defaultflow;
    /**
     * The guarding rule may stay null until it is set.
     */
    private WFConditionalRule conditionalRule;

    public WFSequenceFlow() {
        setType(TYPE);
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public String getTargetRef() {
        return targetRef;
    }

    public void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }

    public boolean isDefaultflow() {
        return defaultflow;
    }

    public void setDefaultflow(boolean defaultflow) {
        this.defaultflow = defaultflow;
    }

    public WFConditionalRule getConditionalRule() {
        return conditionalRule;
    }

    public void setConditionalRule(WFConditionalRule conditionalRule) {
        this.conditionalRule = conditionalRule;
    }

    private static final long serialVersionUID = 1L;

}
