/*
 * Pairs a notification node's model with the task behaviour it inherits; it declares no run logic
 * of its own, only the stored node.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.NotifyTask;

/**
 * A notification node: its messages go out through the message settings and listeners of the
 * node when it is passed; the execution does not wait.
 */
public class YunzhijiaNotifyActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected NotifyTask notifyTask;

    public YunzhijiaNotifyActivityBehavior(NotifyTask notifyTask) {
        this.notifyTask = notifyTask;
    }
}
