/*
 * Pairs a flow element with one of its replaceable settings; both references are final and set
 * once in the constructor, and readers cast the setting themselves.
 */
package kd.bos.workflow.bpmn.model.dynamicpartial;

import kd.bos.workflow.bpmn.model.FlowElement;

/** One setting of a flow element that a dynamic configuration may replace (a condition, ...). */
public class DynamicModelPartial {

    private final FlowElement flowElement;

    private final Object partial;

    public DynamicModelPartial(FlowElement flowElement, Object partial) {
        this.flowElement = flowElement;
        this.partial = partial;
    }

    public FlowElement getFlowElement() {
        return flowElement;
    }

    public Object getPartial() {
        return partial;
    }
}
