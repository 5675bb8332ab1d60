/*
 * Contract for timing processors, which TimingFactory keeps by getType. getTimingModel reads a
 * node's timing model from the definition and instance ids, and execute carries out the node's
 * action once the wait ends.
 */
package kd.bos.workflow.engine.timing;

import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Runs what a node with a timing model (delay, time or event) does once its wait is over.
 */
public interface ITimingProcessor {

    /**
     * The timing type a timer job records, to find this processor again.
     */
    String getType();

    TimingModel getTimingModel(Long processDefinitionId, Long processInstanceId, String elementId);

    void execute(TimingModel model, ExecutionEntity execution);
}
