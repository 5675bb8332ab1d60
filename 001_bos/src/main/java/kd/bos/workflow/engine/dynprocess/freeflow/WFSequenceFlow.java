package kd.bos.workflow.engine.dynprocess.freeflow;

/** A sequence flow of a free flow: from one node to the next, with its condition. */
public class WFSequenceFlow extends WFFlowElement {

    private static final long serialVersionUID = 1L;

    private String sourceRef;
    private String targetRef;
    private boolean defaultflow;
    private WFConditionalRule conditionalRule;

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
}
