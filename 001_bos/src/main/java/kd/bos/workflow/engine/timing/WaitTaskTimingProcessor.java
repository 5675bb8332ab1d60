/*
 * Timing processor for wait nodes, registered in TimingFactory under "waitTask". It resolves the
 * WaitTask's timing model from the process definition and, when the wait ends, plans a trigger of
 * the waiting execution on the engine agenda.
 */
package kd.bos.workflow.engine.timing;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The timing of a wait node: when the wait is over, the waiting execution is triggered and goes on.
 */
public class WaitTaskTimingProcessor implements ITimingProcessor {

    /**
     * The key the factory registers this processor under and that timer jobs record; a job stored
     * with another value gets null from getTimingOperateProcessor.
     */
    public static final String TYPE = "waitTask";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public TimingModel getTimingModel(Long processDefinitionId, Long processInstanceId, String elementId) {
        FlowElement element = ProcessDefinitionUtil.getFlowElement(processDefinitionId, processInstanceId, elementId);
        // Any element that is not a WaitTask, a null element included, yields null instead of a
        // cast failure.
        return element instanceof WaitTask ? ((WaitTask) element).getTimingModel() : null;
    }

    @Override
    public void execute(TimingModel model, ExecutionEntity execution) {
        // The model is not read here. The trigger is only queued on the agenda, and the execution
        // moves on when the agenda runs it.
        Context.getAgenda().planTriggerExecutionOperation(execution);
    }
}
