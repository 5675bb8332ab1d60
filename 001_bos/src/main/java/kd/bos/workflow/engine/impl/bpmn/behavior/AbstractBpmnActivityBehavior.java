/*
 * Gives activity behaviours one exit, leaveByRightWay. It routes through the multi-instance
 * behaviour when one is set and otherwise leaves directly.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Base of the activity behaviours. An activity with multi-instance characteristics has its
 * multi-instance behaviour set here: an instance of it leaves through that behaviour, which decides
 * when the whole activity is done.
 */
public abstract class AbstractBpmnActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * Null for a single-instance activity; set only through the setter.
     */
    protected MultiInstanceActivityBehavior multiInstanceActivityBehavior;

    /**
     * Calling leave directly bypasses the multi-instance behaviour even when one is set.
     */
    public void leaveByRightWay(DelegateExecution execution) {
        if (multiInstanceActivityBehavior != null) {
            multiInstanceActivityBehavior.leave(execution);
        } else {
            leave(execution);
        }
    }

    public MultiInstanceActivityBehavior getMultiInstanceActivityBehavior() {
        return multiInstanceActivityBehavior;
    }

    public void setMultiInstanceActivityBehavior(MultiInstanceActivityBehavior multiInstanceActivityBehavior) {
        this.multiInstanceActivityBehavior = multiInstanceActivityBehavior;
    }
}
