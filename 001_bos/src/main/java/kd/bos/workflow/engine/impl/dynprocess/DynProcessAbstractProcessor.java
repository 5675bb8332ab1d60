/*
 * Gives dynamic processors their defaults: building a part adds nothing and returns null.
 * mergeDynBpmnModel puts a stored part back into a model in two passes, first adding the elements
 * and layout the model lacks, then hanging every flow of the part on its nodes. The second pass
 * needs the first to be done, since a flow can join nodes that are only added in it.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Base of the dynamic-part processors. A part of an unknown kind adds nothing; a stored part is put
 * back by adding its elements (and their layout) that the model lacks and linking its flows.
 */
public class DynProcessAbstractProcessor implements IDynProcessProcessor {

    /** The language of the request: the running model carries the names in it. */
    protected String localeLang = RequestContext.get().getLang().name();

    /**
     * Null tells the caller that no part was built; subclasses override this.
     */
    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        return null;
    }

    @Override
    public void mergeDynBpmnModel(BpmnModel bpmnModel, String content) {
        // A missing stored part leaves the model unchanged.
        if (content == null) {
            return;
        }
        BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
        Process process = bpmnModel.getMainProcess();
        for (FlowElement element : dynBpmnModel.getMainProcess().getFlowElementList()) {
            // An id the model already has keeps the model's own element and layout, so merging the
            // same part twice adds nothing new.
            if (process.getFlowElement(element.getId()) != null) {
                continue;
            }
            process.addFlowElement(element);
            GraphicInfo graphicInfo = dynBpmnModel.getGraphicInfo(element.getId());
            if (graphicInfo != null) {
                bpmnModel.addGraphicInfo(element.getId(), graphicInfo);
            }
            if (dynBpmnModel.getFlowLocationMap().containsKey(element.getId())) {
                bpmnModel.addFlowGraphicInfoList(element.getId(), dynBpmnModel.getFlowLocationMap().get(element.getId()));
            }
        }
        for (FlowElement element : dynBpmnModel.getMainProcess().getFlowElementList()) {
            if (element instanceof SequenceFlow) {
                // The flow is looked up in the model, so a flow the model already had is linked
                // too; link skips a flow a node already holds.
                DynProcessProcessorUtil.link((SequenceFlow) process.getFlowElement(element.getId()), process);
            }
        }
    }
}
