/*
 * Hands the whole ending to ProcessEndHelper.endBranch with state "end", which decides whether a
 * branch, a sub-process or the instance finishes.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/** A plain end event: the branch ends here, and with the last branch the process (or sub-process). */
public class NoneEndEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    @Override
    public void execute(DelegateExecution execution) {
        ProcessEndHelper.endBranch(execution, "end");
    }
}
