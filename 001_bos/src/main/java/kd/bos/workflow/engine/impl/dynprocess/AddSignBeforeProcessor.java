/*
 * Reads the add-sign request from the execution's addsigninfo variable and builds the added nodes
 * for its deal type. It adds them to the running and dynamic models, draws them, and links the
 * node to the added nodes and back to the node. The flow leaving the node is returned so the
 * caller can start the added part from it. The language models are updated last, once every node
 * and flow exists.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Add-sign before a node: the added approvers decide first, in nodes put between the node and
 * itself; the flow then comes back to the node, whose approver decides again.
 */
public class AddSignBeforeProcessor extends AddSignAbstractProcessor {

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        AddSignInfo addSignInfo = SerializationUtils.fromJsonString((String) execution.getVariable("addsigninfo"),
                AddSignInfo.class);
        FlowNode flowNode = (FlowNode) newBpmnModel.getFlowElement(flowNodeId);
        String dealType = addSignInfo.getAddSignDealType();
        List<AuditTask> addedNodes = new ArrayList<>();
        // yzj builds one joint node; one and anyone build one node holding all chosen users; any
        // other type builds one node per user, chained in list order, so users [7, 8] give two
        // nodes one after the other.
        if ("yzj".equals(dealType)) {
            addedNodes.add(createDynamicYunzhijiaEvent(execution, flowNode, newBpmnModel, addSignInfo, dynProcess));
        } else if ("one".equals(dealType) || "anyone".equals(dealType)) {
            addedNodes.add(createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo,
                    addSignInfo.getUserIds(), dynProcess));
        } else {
            for (Long userId : addSignInfo.getUserIds()) {
                List<Long> one = new ArrayList<>(1);
                one.add(userId);
                AuditTask node = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, one, dynProcess);
                // added at once, so that the next node gets the next free id
                newBpmnModel.getMainProcess().addFlowElement(node);
                addedNodes.add(node);
            }
        }
        for (AuditTask node : addedNodes) {
            newBpmnModel.getMainProcess().addFlowElement(node);
            dynProcess.addFlowElement(node);
        }
        placeBeside(flowNode, addedNodes, newBpmnModel);
        // At least one added node is needed: an empty user list in the per-user case leaves the
        // list empty and get(0) throws IndexOutOfBoundsException. Only this first flow is labelled
        // addSign; the others have empty labels.
        SequenceFlow first = DynProcessProcessorUtil.createSequenceFlow(flowNodeId, addedNodes.get(0).getId(), "addSign",
                newBpmnModel, dynProcess);
        for (int i = 1; i < addedNodes.size(); i++) {
            DynProcessProcessorUtil.createSequenceFlow(addedNodes.get(i - 1).getId(), addedNodes.get(i).getId(), "",
                    newBpmnModel, dynProcess);
        }
        DynProcessProcessorUtil.createSequenceFlow(addedNodes.get(addedNodes.size() - 1).getId(), flowNodeId, "",
                newBpmnModel, dynProcess);
        // Runs after every node and flow is in dynProcess, since each language model gets a clone
        // of it as it stands.
        handleMulBpmnModel(dynProcess, mulBpmnModel, addSignInfo, execution);
        return first;
    }

    /** The added nodes are drawn in a row under the node they are added to. */
    private void placeBeside(FlowNode flowNode, List<AuditTask> addedNodes, BpmnModel newBpmnModel) {
        GraphicInfo nodeInfo = newBpmnModel.getGraphicInfo(flowNode.getId());
        // Without drawing info for the node, nothing is drawn for the added nodes either.
        if (nodeInfo == null) {
            return;
        }
        for (int i = 0; i < addedNodes.size(); i++) {
            GraphicInfo info = nodeInfo.clone();
            // Example: a node at x=100, y=200, 100 wide and 80 high puts the first added node at
            // (100, 360) and the second at (300, 360), leaving one width between them.
            info.setX(nodeInfo.getX() + i * nodeInfo.getWidth() * 2);
            info.setY(nodeInfo.getY() + nodeInfo.getHeight() * 2);
            newBpmnModel.addGraphicInfo(addedNodes.get(i).getId(), info);
        }
    }
}
