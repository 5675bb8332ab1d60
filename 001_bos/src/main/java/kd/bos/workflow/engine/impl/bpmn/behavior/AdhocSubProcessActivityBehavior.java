/*
 * Adds nothing to SubProcessActivityBehavior; it only passes the sub-process model to it.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.SubProcess;

/** An ad-hoc sub-process: entered and left like an embedded sub-process. */
public class AdhocSubProcessActivityBehavior extends SubProcessActivityBehavior {

    private static final long serialVersionUID = 1L;

    public AdhocSubProcessActivityBehavior(SubProcess subProcess) {
        super(subProcess);
    }
}
