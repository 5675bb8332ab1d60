/*
 * Ends the whole process instance when a terminate end event is reached.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/** A terminate end event: the whole process instance ends here, whatever other branches still run. */
public class TerminateEndEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    @Override
    public void execute(DelegateExecution execution) {
        // This event's own activity record is ended first, before the instance ends.
        Context.getCommandContext().getHistoryManager().recordActivityEnd((ExecutionEntity) execution, null);
        // "terminate" is passed as the kind of ending for the whole instance.
        ProcessEndHelper.endProcessInstance((ExecutionEntity) execution, "terminate");
    }
}
