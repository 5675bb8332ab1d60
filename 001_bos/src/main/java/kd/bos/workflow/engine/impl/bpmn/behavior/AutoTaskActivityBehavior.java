package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.AutoTask;

/**
 * An automatic node: its extension services run as its listeners when it is passed; the execution
 * does not wait.
 */
public class AutoTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected AutoTask autoTask;

    public AutoTaskActivityBehavior(AutoTask autoTask) {
        this.autoTask = autoTask;
    }
}
