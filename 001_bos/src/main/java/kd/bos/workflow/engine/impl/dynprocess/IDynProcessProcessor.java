package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Changes a running process by one kind of dynamic part (add-sign, free flow, terminate, ...):
 * builds the part at a node, and puts a stored part back into the process's model.
 */
public interface IDynProcessProcessor {

    /**
     * Adds the part after the node to the running model (newBpmnModel) and to the dynamic model
     * (dynBpmnModel with dynProcess, and one model per language); returns the flow into the part.
     */
    SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params);

    /** Puts a stored dynamic part (the JSON of its model) into the model. */
    void mergeDynBpmnModel(BpmnModel bpmnModel, String content);
}
