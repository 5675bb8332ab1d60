/*
 * Keeps the CompensateTask model element passed in; no method is overridden here, so running and
 * leaving the node come entirely from TaskActivityBehavior.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.CompensateTask;

/** A compensation node: run when a compensation goes back over it, it passes on along its flows. */
public class CompensateTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected CompensateTask compensateTask;

    public CompensateTaskActivityBehavior(CompensateTask compensateTask) {
        this.compensateTask = compensateTask;
    }
}
