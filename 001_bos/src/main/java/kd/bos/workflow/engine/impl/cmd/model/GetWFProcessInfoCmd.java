/*
 * Resolves one process model from the parameter map and converts its main process into the
 * free-flow WFProcess shape. execute calls findModel, which tries the keys in a fixed order and
 * stops at the first one present; toWFProcess then copies nodes and sequence flows across. The
 * conversion makes two passes over the element list. The first copies nodes and keys them by id;
 * the second copies flows, so a flow can link its source and target nodes wherever they sit in the
 * list. Start events are not copied; their outgoing targets become the process's own next nodes
 * instead.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAutoTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * The process a bill or a definition runs, as the free flow model (WFProcess): its nodes, the
 * flows between them and the nodes after the start. The process is named by one of: "bill" and
 * "operation" (the latest enabled definition whose start condition the bill meets), "number" and
 * "version", "procDefId", "schemeId" or "schemeNumber" (a configuration scheme). Null when no
 * process is found.
 */
public class GetWFProcessInfoCmd implements Command<WFProcess> {

    /**
     * Read-only after construction. findModel casts the values, so procDefId and schemeId must be
     * Longs, and number, version and operation must be Strings.
     */
    private final Map<String, Object> params;

    public GetWFProcessInfoCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public WFProcess execute(CommandContext commandContext) {
        BpmnModel model = findModel(commandContext);
        // A model without a main process gives null, the same as when no model is found.
        if (model == null || model.getMainProcess() == null) {
            return null;
        }
        return toWFProcess(model.getMainProcess());
    }

    private BpmnModel findModel(CommandContext commandContext) {
        // The keys are checked in this order, and the first non-null one decides. Later keys are
        // ignored, so passing procDefId together with bill never evaluates start conditions.
        if (params.get("procDefId") != null) {
            return ProcessDefinitionUtil.getBpmnModelByProcDefId((Long) params.get("procDefId"));
        }
        if (params.get("schemeId") != null) {
            return ProcessDefinitionUtil.getBpmnModelBySchemeId((Long) params.get("schemeId"));
        }
        if (params.get("schemeNumber") != null) {
            // Several schemes may share a number. Sorting by id descending and taking the first
            // picks the one with the highest id; no match yields null.
            List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("number", "=", params.get("schemeNumber"))},
                            "id", "id desc");
            return schemes.isEmpty() ? null : ProcessDefinitionUtil.getBpmnModelBySchemeId(schemes.get(0).getId());
        }
        if (params.get("number") != null) {
            ProcessDefinition definition = commandContext.getProcessDefinitionEntityManager()
                    .findProcessDefinitionByKeyAndVersion((String) params.get("number"), (String) params.get("version"));
            return definition == null ? null : ProcessDefinitionUtil.getBpmnModelByProcDefId(definition.getId());
        }
        // Reached only when none of the id or number keys is set; with no bill either, nothing can
        // be resolved.
        DynamicObject bill = (DynamicObject) params.get("bill");
        if (bill == null) {
            return null;
        }
        // The bill's entity type name serves as the entity number, both for finding definitions
        // and for building the start-condition instance key.
        String entityNumber = bill.getDataEntityType().getName();
        List<ProcessDefinitionStartInfo> definitions = commandContext.getProcessDefinitionEntityManager()
                .findLatestEnabledProcessDefinitions(entityNumber, (String) params.get("operation"), null);
        // Conditions are evaluated against the bill through this scope, which is built once and
        // shared by every definition tested.
        BusinessModelVariableScope scope = new BusinessModelVariableScope(bill);
        // Definitions are tried in the order the manager returns them, and the first whose start
        // condition holds wins; an empty condition counts as true. For example, with A (condition
        // false) followed by B (no condition), B's model is returned; with only A, the result is
        // null.
        for (ProcessDefinitionStartInfo definition : definitions) {
            String condition = definition.getStartCondition();
            if (WfUtils.isEmpty(condition) || ConditionUtil.hasTrueCondition(condition, scope,
                    ConditionUtil.getStartConInstKey(entityNumber, (String) params.get("operation"),
                            definition.getNumber()))) {
                return ProcessDefinitionUtil.getBpmnModelByProcDefId(definition.getId());
            }
        }
        return null;
    }

    private WFProcess toWFProcess(Process process) {
        WFProcess wfProcess = new WFProcess();
        wfProcess.setEntraBill(process.getEntraBill());
        // Index of copied nodes by id, filled in the first pass and read in the second to attach
        // flows.
        Map<String, WFFlowElement> nodes = new HashMap<>();
        for (FlowElement element : process.getFlowElementList()) {
            // Only flow nodes are copied, and start events are left out. Sequence flows are
            // handled in the second pass, and any other element kind is dropped.
            if (element instanceof FlowNode && !(element instanceof StartEvent)) {
                WFFlowElement node = toWFNode((FlowNode) element);
                node.setId(element.getId());
                node.setType(element.getType());
                node.setName(new LocaleString(element.getName()));
                nodes.put(node.getId(), node);
                wfProcess.getFlowElements().add(node);
            }
        }
        for (FlowElement element : process.getFlowElementList()) {
            if (!(element instanceof SequenceFlow)) {
                continue;
            }
            SequenceFlow flow = (SequenceFlow) element;
            WFSequenceFlow wfFlow = new WFSequenceFlow();
            wfFlow.setId(flow.getId());
            wfFlow.setName(new LocaleString(flow.getName()));
            wfFlow.setTargetRef(flow.getTargetRef());
            // Null when the target is a start event or was not copied as a node; the flow is then
            // still kept but links no node.
            WFFlowElement target = nodes.get(flow.getTargetRef());
            // A flow leaving a start event is rewritten to come from START_ID. Its target is
            // listed among the process's first nodes rather than under any node.
            if (process.getFlowElement(flow.getSourceRef()) instanceof StartEvent) {
                wfFlow.setSourceRef(WFProcess.START_ID);
                if (target != null) {
                    wfProcess.getNextNodes().add(target);
                }
            } else {
                wfFlow.setSourceRef(flow.getSourceRef());
                WFFlowElement source = nodes.get(flow.getSourceRef());
                // If the source was not copied as a node, the flow is neither attached nor linked;
                // it is only added to the element list below.
                if (source != null) {
                    source.getOutgoingFlows().add(wfFlow);
                    if (target != null) {
                        source.getNextNodes().add(target);
                    }
                }
            }
            // Every sequence flow ends up in the element list, linked or not, after all the nodes
            // added in the first pass.
            wfProcess.getFlowElements().add(wfFlow);
        }
        return wfProcess;
    }

    private WFFlowElement toWFNode(FlowNode node) {
        // The first matching check wins, so a node that is an instance of several of these types
        // maps by the earliest one. Anything else becomes a plain WFFlowElement.
        if (node instanceof YunzhijiaTask) {
            return new WFJointAuditTask();
        }
        if (node instanceof AuditTask) {
            return new WFAuditTask();
        }
        if (node instanceof UserTask) {
            return new WFUserTask();
        }
        if (node instanceof AutoTask) {
            return new WFAutoTask();
        }
        return new WFFlowElement();
    }
}
