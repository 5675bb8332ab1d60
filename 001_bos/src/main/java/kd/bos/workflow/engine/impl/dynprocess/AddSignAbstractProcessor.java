/*
 * Shared steps of the add-sign processors. Both create methods build a node through
 * initAddSignNode, which copies a user-task node's settings and gives the node a free id, a name
 * and its participants. Subclasses then add the nodes to the models and link them.
 * handleMulBpmnModel must run once the dynamic process is complete, since each language model gets
 * a clone of it. adjustElementPosition shifts the drawn nodes downstream of an insertion.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Base of the add-sign processors: builds the added approval nodes from the node they are added
 * to (its settings, the chosen approvers and the names given for them), gives each language model
 * the added nodes, and lays out the merged model.
 */
public class AddSignAbstractProcessor extends DynProcessAbstractProcessor {

    /**
     * Prefix of added node ids; newId appends the first free number.
     */
    private static final String ADDSIGN_NODE = "AuditTask_addsign";

    /**
     * A new approval node for the users, with the settings of the node it is added to (when that
     * is a user or approval node) and the name given for added nodes in the request's language.
     */
    protected AuditTask createDynamicAuditEvent(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel,
            AddSignInfo addSignInfo, List<Long> userIds, Process dynProcess) {
        AuditTask auditTask = new AuditTask();
        // The type text stored on the node tells a plain added approval node from a joint one.
        initAddSignNode(auditTask, flowNode, newBpmnModel, addSignInfo, userIds, dynProcess, "AuditTask");
        return auditTask;
    }

    /** A new joint approval node for all chosen users, deciding by the chosen business model. */
    protected YunzhijiaTask createDynamicYunzhijiaEvent(ExecutionEntity execution, FlowNode flowNode,
            BpmnModel newBpmnModel, AddSignInfo addSignInfo, Process dynProcess) {
        YunzhijiaTask yunzhijiaTask = new YunzhijiaTask();
        // The joint node is handled as an AuditTask here and takes every user chosen in the
        // request, not a given list.
        initAddSignNode(yunzhijiaTask, flowNode, newBpmnModel, addSignInfo, addSignInfo.getUserIds(), dynProcess,
                "YunzhijiaTask");
        yunzhijiaTask.setBusinessModel(addSignInfo.getYzjType());
        return yunzhijiaTask;
    }

    private void initAddSignNode(AuditTask node, FlowNode flowNode, BpmnModel newBpmnModel, AddSignInfo addSignInfo,
            List<Long> userIds, Process dynProcess, String type) {
        if (flowNode instanceof UserTask) {
            // The lines after setValues give the copy empty flow, boundary event and listener
            // lists, so it starts unconnected and gets only the flows created for it.
            node.setValues(flowNode);
            node.setIncomingFlows(new ArrayList<>());
            node.setOutgoingFlows(new ArrayList<>());
            node.setBoundaryEvents(new ArrayList<>());
            // the bill operations the node's listeners run stay with the node, not with the users added to it
            node.setTaskListeners(new ArrayList<>());
        }
        // A node whose decisions carry no audit type (a user task's submit) hands the bill on; the added
        // approval node approves, as the approval page and the reject lookups read an approval node's decision.
        if (node.getDecisionOptions().stream().allMatch(d -> WfUtils.isEmpty(d.getAuditType()))) {
            // allMatch holds on an empty list too, so a node without decision options also ends up
            // with this single default approve option.
            DecisionOption approve = new DecisionOption();
            approve.setNumber("Consent");
            approve.setName(WFMultiLangConstants.getApproveMsgTip());
            approve.setAuditType("approve");
            approve.setDefaultDecision(true);
            node.setDecisionOptions(new ArrayList<>(Arrays.asList(approve)));
        }
        // newId checks both models, so an id already used in either one is skipped.
        node.setId(newId(newBpmnModel, dynProcess));
        node.setType(type);
        node.setAddSign(true);
        // the request's message and whether the added users may add sign in turn
        node.setAddSignMsg(addSignInfo.getAddSingMsg());
        // Boolean.TRUE.equals treats a null flag as false.
        node.setCountersigned(Boolean.TRUE.equals(addSignInfo.getAllowAddSign()));
        node.setName(nodeName(addSignInfo, localeLang, flowNode));
        ParticipantModelEntityImpl person = new ParticipantModelEntityImpl();
        person.setType("person");
        // One person entry whose value is the user ids joined with a comma by listToString.
        person.setValue(WfUtils.listToString(userIds, ","));
        List<ParticipantModelEntityImpl> participants = new ArrayList<>(1);
        participants.add(person);
        ParticipatantModel participantModel = new ParticipatantModel();
        participantModel.setParticipant(participants);
        node.setParticipant(participantModel);
    }

    /** The name given for the added nodes in the language; without one, the name of the node added to. */
    private String nodeName(AddSignInfo addSignInfo, String lang, FlowNode flowNode) {
        List<LocaleString> nodeNames = addSignInfo.getNodeNames();
        // Only the first LocaleString is read; a missing or empty name in the language falls back
        // to the name of the node added to.
        if (nodeNames != null && !nodeNames.isEmpty() && WfUtils.isNotEmpty(nodeNames.get(0).get(lang))) {
            return nodeNames.get(0).get(lang);
        }
        return flowNode.getName();
    }

    private String newId(BpmnModel newBpmnModel, Process dynProcess) {
        int i = 1;
        // Example: with AuditTask_addsign1 and AuditTask_addsign2 present in either model, the
        // loop stops at 3 and returns AuditTask_addsign3.
        while (newBpmnModel.getFlowElement(ADDSIGN_NODE + i) != null || dynProcess.getFlowElement(ADDSIGN_NODE + i) != null) {
            i++;
        }
        return ADDSIGN_NODE + i;
    }

    /**
     * Gives every language model the added part: a copy of the dynamic process whose added nodes
     * carry the names given for that language.
     */
    protected void handleMulBpmnModel(Process dynProcess, Map<String, BpmnModel> mulBpmnModel, AddSignInfo addSignInfo,
            ExecutionEntity execution) {
        for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
            // Each language gets its own clone, so renaming in one language changes neither the
            // others nor dynProcess.
            Process langProcess = dynProcess.clone();
            for (FlowElement element : langProcess.getFlowElementList()) {
                if (element instanceof AuditTask && element.isAddSign()) {
                    List<LocaleString> nodeNames = addSignInfo.getNodeNames();
                    // An added node without a name in this language keeps the name it was created
                    // with.
                    if (nodeNames != null && !nodeNames.isEmpty() && WfUtils.isNotEmpty(nodeNames.get(0).get(entry.getKey()))) {
                        element.setName(nodeNames.get(0).get(entry.getKey()));
                    }
                }
            }
            entry.getValue().addProcess(langProcess);
        }
    }

    /** The node a flow into the added part comes from, in the running model or else in the dynamic one. */
    protected FlowElement getBeforeFlowElement(BpmnModel newBpmnModel, BpmnModel dynBpmnModel, SequenceFlow incomingFlow) {
        FlowElement element = newBpmnModel.getFlowElement(incomingFlow.getSourceRef());
        // Returns null when the source is in neither model.
        return element != null ? element : dynBpmnModel.getFlowElement(incomingFlow.getSourceRef());
    }

    /**
     * Moves the element and every node after it down by the height, once each (the moved ids are
     * collected), to make room for the added nodes.
     */
    protected void adjustElementPosition(FlowElement element, BpmnModel newBpmnModel, BpmnModel dynBpmnModel,
            double moveHeight, JSONArray movedNodeIds) {
        // The moved-id guard stops endless recursion on loops and keeps a node reached by two
        // paths from moving twice.
        if (element == null || movedNodeIds.contains(element.getId())) {
            return;
        }
        movedNodeIds.add(element.getId());
        GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(element.getId());
        if (graphicInfo == null) {
            graphicInfo = dynBpmnModel.getGraphicInfo(element.getId());
        }
        if (graphicInfo != null) {
            // The height is cut to int, so 80.7 moves nodes by 80.
            graphicInfo.setY(graphicInfo.getY() + (int) moveHeight);
        }
        if (element instanceof FlowNode) {
            for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                // A flow without a resolved target is looked up by its ref in the running model
                // only.
                FlowElement target = flow.getTargetFlowElement() != null ? flow.getTargetFlowElement()
                        : newBpmnModel.getFlowElement(flow.getTargetRef());
                adjustElementPosition(target, newBpmnModel, dynBpmnModel, moveHeight, movedNodeIds);
            }
        }
    }
}
