/*
 * Builds a free flow after the node the process stands at, from the WFProcess that the execution
 * holds as JSON. First, every element of a known kind becomes an engine node, is added to the
 * running model and the dynamic process, and is stacked under that node in the diagram. Only then
 * are the flows made, out of the node and between the elements, so each flow finds both of its
 * ends. Elements with no flows of their own are led on to the node's old targets. Last, each
 * language model gets a copy of the dynamic process renamed in its language, using the names map
 * filled along the way.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAutoTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantEntity;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/**
 * A free flow put together in code (the "freeflowmodelstr" variable, a WFProcess as JSON): its
 * nodes (manual, approval, joint approval, automatic) with their names, participants and
 * decisions (and the nodes a reject goes back to), fork and join settings and an automatic node's
 * services, on the bill of the flow unless a node names its own, and its flows with their
 * conditions, follow the node the process stands at, set as the engine reads them in a designer's
 * model; a node the free flow leads nowhere goes on to where that node went. The flow into the
 * first node is returned. An approval node is handled on the default approval pages, a manual node
 * on the pages that show its bill, whose operation completes it.
 */
public class FreeFlowProcessor extends DynProcessAbstractProcessor {

    /** The pages of a manual node (ApprovalBillPlugin, ApprovalBillMobPlugin): its bill with the node's operations. */
    private static final String MANUALPAGE = "wf_approvalbill";
    private static final String MANUALMOBILEPAGE = "wf_approvalbill_mob";

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        // A null model means no free flow is built and the caller gets null.
        WFProcess wfProcess = SerializationUtils.fromJsonString((String) execution.getVariable("freeflowmodelstr"),
                WFProcess.class);
        if (wfProcess == null) {
            return null;
        }
        // Names by element id and flow id, kept whole so that each language copy can take its own
        // text later.
        Map<String, LocaleString> names = new HashMap<>();
        // The old targets are read before any new flow is added, so the free flow's own flows out
        // of the node are not among them. The node must be a FlowNode in the running model.
        List<String> onward = new ArrayList<>();
        for (SequenceFlow flow : ((FlowNode) newBpmnModel.getFlowElement(flowNodeId)).getOutgoingFlows()) {
            onward.add(flow.getTargetRef());
        }
        List<WFFlowElement> created = new ArrayList<>();
        GraphicInfo base = newBpmnModel.getGraphicInfo(flowNodeId);
        // Each placed node goes one row lower, a row being twice the node's height. With the node
        // at y=100 and height 50, the first element is put at y=200 and the second at y=300, with
        // the x and size kept from the node. Without a box for the node, no layout is made.
        int row = 1;
        for (WFFlowElement element : wfProcess.getFlowElements()) {
            FlowNode node = toNode(element, wfProcess);
            // An element of unknown kind adds no node, no name and no row.
            if (node == null) {
                continue;
            }
            names.put(node.getId(), element.getName());
            created.add(element);
            newBpmnModel.getMainProcess().addFlowElement(node);
            dynProcess.addFlowElement(node);
            if (base != null) {
                GraphicInfo info = base.clone();
                info.setY(base.getY() + row++ * base.getHeight() * 2);
                newBpmnModel.addGraphicInfo(node.getId(), info);
            }
        }
        // the node the flow leaves is kept in the dynamic part too, so that the flows into the free flow
        // keep their source
        dynProcess.addFlowElement(newBpmnModel.getFlowElement(flowNodeId));
        // The first flow out of the node is what the caller gets; with none, null is returned.
        SequenceFlow first = null;
        for (WFSequenceFlow wfFlow : wfProcess.getOutgoingFlows()) {
            SequenceFlow flow = createFlow(flowNodeId, wfFlow, names, newBpmnModel, dynProcess);
            first = first == null ? flow : first;
        }
        // Flows between elements come after all nodes are added, so a flow to a later element
        // still finds that element when it is linked.
        for (WFFlowElement element : wfProcess.getFlowElements()) {
            for (WFSequenceFlow wfFlow : element.getOutgoingFlows()) {
                createFlow(element.getId(), wfFlow, names, newBpmnModel, dynProcess);
            }
        }
        // Only added elements are led on: each one without flows of its own gets an unnamed,
        // unmarked flow to every old target. If the node went to B and C, a last element X gets X
        // to B and X to C; if the node went nowhere, X gets no flow out.
        for (WFFlowElement element : created) {
            if (element.getOutgoingFlows().isEmpty()) {
                for (String target : onward) {
                    DynProcessProcessorUtil.createStaticSequenceFlow(element.getId(), target, null, newBpmnModel, dynProcess);
                }
            }
        }
        // In each copy a name is replaced only where that language has a non-empty text; otherwise
        // the name set in the request's language stays. Elements with no LocaleString in names,
        // such as the onward flows, keep their names.
        for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
            Process langProcess = dynProcess.clone();
            for (FlowElement element : langProcess.getFlowElementList()) {
                LocaleString name = names.get(element.getId());
                if (name != null && WfUtils.isNotEmpty(name.get(entry.getKey()))) {
                    element.setName(name.get(entry.getKey()));
                }
            }
            entry.getValue().addProcess(langProcess);
        }
        return first;
    }

    private SequenceFlow createFlow(String sourceId, WFSequenceFlow wfFlow, Map<String, LocaleString> names,
            BpmnModel newBpmnModel, Process dynProcess) {
        // The flow is named in the request's language; its full LocaleString goes to names for the
        // language copies.
        SequenceFlow flow = DynProcessProcessorUtil.createStaticSequenceFlow(sourceId, wfFlow.getTargetRef(),
                localeName(wfFlow.getName()), newBpmnModel, dynProcess);
        names.put(flow.getId(), wfFlow.getName());
        if (wfFlow.getConditionalRule() != null) {
            // a designer's flow condition: its plugin and lines, and its expression (the lines joined by their logic)
            ConditionalRuleEntityImpl rule = (ConditionalRuleEntityImpl) ConditionalRuleConvertUtil
                    .jsonToConditionalRuleModel(SerializationUtils.toJsonString(wfFlow.getConditionalRule()));
            StringBuilder expression = new StringBuilder();
            String logic = null;
            // Each line gives field, operation and quoted value, and a line's logic joins it to
            // the next line, so the last line's logic is unused. Lines (amount, >, 100, AND) and
            // (days, <=, 3) give ${amount > '100' AND days <= '3'}. A rule without lines gets no
            // expression.
            for (ConditionalEntity entry : rule.getEntryentity() == null
                    ? new ArrayList<ConditionalEntity>() : rule.getEntryentity()) {
                expression.append(logic == null ? "" : " " + logic + " ").append(entry.getParamnumber()).append(' ')
                        .append(entry.getOperation()).append(" '").append(entry.getValue()).append('\'');
                logic = entry.getLogic();
            }
            rule.setExpression(expression.length() == 0 ? null : "${" + expression + "}");
            flow.setConditionalRule(rule);
        }
        return flow;
    }

    private FlowNode toNode(WFFlowElement element, WFProcess wfProcess) {
        UserTask task;
        // The order of the checks decides the node kind when an element matches more than one of
        // them. An element of none of these kinds gives null and is left out.
        if (element instanceof WFJointAuditTask) {
            YunzhijiaTask joint = new YunzhijiaTask();
            joint.setBusinessModel(((WFJointAuditTask) element).getBusinessModel());
            task = joint;
        } else if (element instanceof WFAuditTask) {
            task = new AuditTask();
        } else if (element instanceof WFUserTask) {
            task = new UserTask();
        } else if (element instanceof WFAutoTask) {
            // An automatic node returns here without the user-task settings below. Its entity id
            // is the flow's bill id, while user tasks take the flow's bill as their entity number.
            AutoTask autoTask = new AutoTask();
            init(autoTask, element);
            // the node's services, on the flow's bill, as the designer keeps them
            if (((WFAutoTask) element).getService() != null) {
                autoTask.setExtItf(((WFAutoTask) element).getService().getExtItf());
            }
            autoTask.setEntityId(wfProcess.getEntraBillId());
            return autoTask;
        } else {
            return null;
        }
        init(task, element);
        // Every element that reaches here is read as a WFUserTask for its settings.
        WFUserTask wfTask = (WFUserTask) element;
        // a fork runs all its branches, a join waits for them, as the node's in and out settings say
        task.setFork(wfTask.isFork());
        task.setJoin(wfTask.isJoin());
        // Empty in and out settings leave those of the task untouched.
        if (WfUtils.isNotEmpty(wfTask.getInSet())) {
            task.setInSet(wfTask.getInSet());
        }
        if (WfUtils.isNotEmpty(wfTask.getOutSet())) {
            task.setOutSet(wfTask.getOutSet());
        }
        // A node's own PC form key wins; without one, the flow's bill is used. The mobile key is
        // copied as given and has no fallback.
        BillSetting billSetting = new BillSetting();
        if (wfTask.getBillSetting() != null) {
            billSetting.setFormKey(wfTask.getBillSetting().getFormKey());
            billSetting.setMobilFormKey(wfTask.getBillSetting().getMobilFormKey());
        }
        if (WfUtils.isEmpty(billSetting.getFormKey())) {
            billSetting.setFormKey(wfProcess.getEntraBill());
        }
        task.setBillSetting(billSetting);
        task.setEntityNumber(wfProcess.getEntraBill());
        // Manual means exactly a UserTask; every other task type here is treated as an approval
        // task, whose countersign setting, pages and dynamic reject differ.
        boolean manual = UserTask.class.equals(task.getClass());
        // transfer, coordinate and (on an approval or joint node) add sign, as the node allows them
        task.setAllowTransfer(wfTask.isAllowTransfer());
        task.setAllowCoordinate(wfTask.isAllowCoordinate());
        if (!manual) {
            ((AuditTask) task).setCountersigned(wfTask.isCountersigned());
        }
        // Approval and joint nodes use the processing pages the message service gives when no page
        // is named.
        task.setProcessingPage(manual ? MANUALPAGE : MessageServiceUtil.getRealProcessingPage(null));
        task.setProcessingMobilePage(manual ? MANUALMOBILEPAGE : MessageServiceUtil.getRealProcessingMobilePage(null));
        if (wfTask.getParticipant() != null) {
            List<ParticipantModelEntityImpl> participants = new ArrayList<>();
            for (WFParticipantEntity wfParticipant : wfTask.getParticipant().getParticipant()) {
                ParticipantModelEntityImpl participant = new ParticipantModelEntityImpl();
                participant.setType(wfParticipant.getType());
                participant.setValue(wfParticipant.getValue());
                // A role id must be numeric, since Long.valueOf throws on other text; an empty one
                // is left unset.
                if (WfUtils.isNotEmpty(wfParticipant.getRoleId())) {
                    participant.setRoleId(Long.valueOf(wfParticipant.getRoleId()));
                }
                participant.setReportType(wfParticipant.getReportType());
                participant.setReferencePerson(wfParticipant.getReferencePerson());
                participant.setPersonRelation(wfParticipant.getPersonRelation());
                participant.setBusinessOrgField(wfParticipant.getBusinessOrgField());
                participants.add(participant);
            }
            ParticipatantModel participantModel = new ParticipatantModel();
            participantModel.setParticipant(participants);
            task.setParticipant(participantModel);
        }
        if (wfTask.getDecisionOptions() != null) {
            List<DecisionOption> decisionOptions = new ArrayList<>();
            for (WFDecisionOption wfOption : wfTask.getDecisionOptions()) {
                DecisionOption option = new DecisionOption();
                option.setNumber(wfOption.getNumber());
                option.setName(localeName(wfOption.getName()));
                option.setAuditType(wfOption.getAuditType());
                option.setDefaultDecision(wfOption.isDefaultDecision());
                // Even an empty reject list marks an approval task for dynamic reject, since only
                // null skips this.
                if (wfOption.getRejectOptions() != null) {
                    List<SelectNodesModel> rejectOptions = new ArrayList<>();
                    for (WFRejectNodesModel wfReject : wfOption.getRejectOptions()) {
                        SelectNodesModel reject = new SelectNodesModel();
                        reject.setItemId(wfReject.getItemId());
                        rejectOptions.add(reject);
                    }
                    option.setRejectOptions(rejectOptions);
                    // a reject goes back to the nodes its decision names (dynamic reject), not along the flow
                    if (!manual) {
                        ((AuditTask) task).setDynamicReject(true);
                    }
                }
                decisionOptions.add(option);
            }
            task.setDecisionOptions(decisionOptions);
        }
        return task;
    }

    private void init(FlowNode node, WFFlowElement element) {
        // The element's id is kept, so flows in the free flow find nodes by the same ids. The type
        // is the class's simple name, such as AuditTask or AutoTask.
        node.setId(element.getId());
        node.setName(localeName(element.getName()));
        node.setType(node.getClass().getSimpleName());
    }

    private String localeName(LocaleString name) {
        // A missing name stays null rather than becoming an empty text.
        return name == null ? null : name.get(localeLang);
    }
}
