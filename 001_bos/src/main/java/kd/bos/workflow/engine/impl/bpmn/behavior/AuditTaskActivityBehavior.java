package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.AuditTask;

/** An approval node: a task for its approvers, left when they decide. */
public class AuditTaskActivityBehavior extends UserTaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    public AuditTaskActivityBehavior(AuditTask auditTask) {
        super(auditTask);
    }
}
