/*
 * Builds the dynamic flow that moves a process from a node to another node. The target and the
 * name come from the execution's dynamic variables, and the flow is made in the request's language
 * through DynProcessProcessorUtil. Every language model then receives its own copy of the dynamic
 * process, where the flow carries that language's name.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * A dynamic sequence flow: from the node to the node the process is moved to ("nextNodeId"),
 * named by "dynName" (a text, or a JSON map of the text by language).
 */
public class DynFlowProcessor extends DynProcessAbstractProcessor {

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        String targetId = DynamicFlowUtil.getDynamicVariableValue(execution, "nextNodeId");
        ILocaleString name = flowName(DynamicFlowUtil.getDynamicVariableValue(execution, "dynName"));
        SequenceFlow flow = DynProcessProcessorUtil.createSequenceFlow(flowNodeId, targetId, name.get(localeLang),
                newBpmnModel, dynProcess);
        // An empty map of language models leaves only the running model and the dynamic process
        // changed.
        for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
            Process langProcess = dynProcess.clone();
            langProcess.getFlowElement(flow.getId()).setName(name.get(entry.getKey()));
            entry.getValue().addProcess(langProcess);
        }
        return flow;
    }

    @SuppressWarnings("unchecked")
    private ILocaleString flowName(Object dynName) {
        // A missing variable gives an empty LocaleString rather than null, so the name lookups
        // above never meet null.
        if (dynName == null) {
            return new LocaleString();
        }
        String text = dynName.toString();
        // Only a text that starts with { and ends with } is read as a JSON map of language to
        // text, such as {"en_US":"Go on"}; any other text, even one with braces inside it, becomes
        // a single plain text.
        if (text.startsWith("{") && text.endsWith("}")) {
            return LocaleString.fromMap(SerializationUtils.fromJsonString(text, Map.class));
        }
        return new LocaleString(text);
    }
}
