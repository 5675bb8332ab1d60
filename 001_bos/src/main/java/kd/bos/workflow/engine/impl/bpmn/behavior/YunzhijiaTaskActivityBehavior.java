package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.YunzhijiaTask;

/** A joint approval node: its instances run by the multi-instance behaviour set on it, each as an approval task. */
public class YunzhijiaTaskActivityBehavior extends AuditTaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    public YunzhijiaTaskActivityBehavior(YunzhijiaTask yunzhijiaTask) {
        super(yunzhijiaTask);
    }
}
