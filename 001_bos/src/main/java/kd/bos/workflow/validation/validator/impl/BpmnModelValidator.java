/*
 * Checks a BPMN workflow model in two separate ways. validate appends ValidationError entries
 * about executability and about length limits on the process id, name, documentation and the
 * model's target namespace. validateBpmnModel returns localized message strings describing
 * structural problems in the main process, and returns an empty list when none are found. The
 * structural pass is staged: it first requires exactly one start event, then exactly one end
 * event, and returns early if either check fails. For audit flows it then balances fork/join
 * pairs, checks every flow element, and finally rejects forks and joins inside boundary branches.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.ValidatorImpl;

/**
 * 过程设计定义检查
 */
public class BpmnModelValidator extends ValidatorImpl {
    /**
     * Used only to log that start and end events are skipped in the element loop of
     * validateBpmnModel.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    public void validate(BpmnModel bpmnModel, List<ValidationError> errors) {
        boolean isAtLeastOneExecutable = validateAtLeastOneExecutable(bpmnModel, errors);
        // When no process is executable, validateAtLeastOneExecutable has already recorded an
        // error, so per-process warnings and length checks are skipped; the namespace check after
        // the loop still runs.
        if (isAtLeastOneExecutable) {
            for (Process process : bpmnModel.getProcesses()) {

                if (!process.isExecutable()) {
                    addWarning(errors, "activiti-specific-process-definition-not-executable", process, process,
                            "Process definition is not executable. Please verify that this is intentional.");
                }

                handleProcessConstraints(bpmnModel, process, errors);
            }
        }

        handleBPMNModelConstraints(bpmnModel, errors);
    }

    protected void handleProcessConstraints(BpmnModel bpmnModel, Process process, List<ValidationError> errors) {

        // Each limit is checked independently, so one process can collect up to three errors; null
        // values pass. Limits are 255 characters for id and name and 2000 for documentation.
        if (process.getId() != null && process.getId().length() > 255) {

            addError(errors, "activiti-process-definition-id-too-long", process,
                    "The id of the process definition must not contain more than 255 characters");

        }

        if (process.getName() != null && process.getName().length() > 255) {

            addError(errors, "activiti-process-definition-name-too-long", process,
                    "The name of the process definition must not contain more than 255 characters");

        }

        if (process.getDocumentation() != null && process.getDocumentation().length() > 2000) {

            addError(errors, "activiti-process-definition-documentation-too-long", process,
                    "The documentation of the process definition must not contain more than 2000 characters");

        }
    }

    protected void handleBPMNModelConstraints(BpmnModel bpmnModel, List<ValidationError> errors) {

        // A null namespace passes; only a string longer than 255 characters is reported.
        if (bpmnModel.getTargetNamespace() != null && bpmnModel.getTargetNamespace().length() > 255) {

            addError(errors, "activiti-bpmn-model-target-namespace-too-long",
                    "The targetNamespace of the bpmn model must not contain more than 255 characters");

        }
    }

    protected boolean validateAtLeastOneExecutable(BpmnModel bpmnModel, List<ValidationError> errors) {
        // Counts executable processes. For example, two processes that are both non-executable
        // give 0, which adds one error and returns false. An empty process list also gives 0 and
        // is reported the same way.
        int nrOfExecutableDefinitions = 0;
        for (Process process : bpmnModel.getProcesses()) {
            if (process.isExecutable()) {
                nrOfExecutableDefinitions++;
            }
        }
        if (nrOfExecutableDefinitions == 0) {
            addError(errors, "activiti-process-definition-not-executable",
                    "All process definition are set to be non-executable (property \'isExecutable\' on process). This is not allowed.");
        }
        return nrOfExecutableDefinitions > 0;
    }

    public List<String> validateBpmnModel(BpmnModel bpmnModel) {
        List<String> result = new ArrayList<String>();
        // Only the main process is examined; other processes in the model are not checked here.
        Process process = bpmnModel.getMainProcess();
        List<StartEvent> startEvents = process.findFlowElementsOfType(StartEvent.class);
        // A null list or a count other than one, such as zero or two start events, yields a single
        // message. Otherwise the start event's own checks on its incoming and outgoing flows
        // decide the result.
        if (startEvents != null && startEvents.size() == 1) {
            StartEvent se = startEvents.get(0);
            result.addAll(validateStartEvent(se));
        } else {
            result.add(ResManager.loadKDString("流程必须有且仅有一个开始节点！", "BpmnModelValidator_15", "bos-wf-engine",
                    new Object[0]));
        }

        // Returns early so the end-event and element checks never run on a model whose start event
        // is already invalid.
        if (!result.isEmpty())
            return result;

        List<EndEvent> endEvents = process.findFlowElementsOfType(EndEvent.class);
        if (endEvents != null && endEvents.size() == 1) {
            EndEvent ee = endEvents.get(0);
            result.addAll(validateEndEvent(ee));
        } else {
            result.add(ResManager.loadKDString("流程必须有且仅有一个结束节点！", "BpmnModelValidator_16", "bos-wf-engine",
                    new Object[0]));
        }
        // A second early return: element-level checks run only after both the start and end events
        // pass.
        if (!result.isEmpty())
            return result;

        List<FlowElement> elements = process.getFlowElementList();

        // Fork/join pairing is checked only for audit-flow processes; other process types go
        // straight to the element loop.
        if (ProcessType.AuditFlow.name().equals(process.getProcessType())) {// 审批流

            // Forks that leave when all meet count +1 and joins that enter when all arrive count
            // -1. For example, two such forks and one such join give 1, which is reported as
            // unpaired. Only the totals are compared, so where the forks and joins sit in the flow
            // is not checked here.
            int pair = 0;
            for (FlowElement e : elements) {
                if (e instanceof FlowNode) {
                    FlowNode node = (FlowNode) e;
                    // 拆分+会签+节点内同意
                    if (node.getFork() != null && node.getFork() && "leavewhenallmeet".equals(node.getOutSet())) {
                        pair++;
                    }
                    // 汇聚+会签+节点内同意
                    if (node.getJoin() != null && node.getJoin() && "enterwhenallarrive".equals(node.getInSet())) {
                        pair--;
                    }
                }
            }
            // A surplus of forks and a surplus of joins produce the same message.
            if (pair > 0) {
                result.add(ResManager.loadKDString("流程中拆分和汇聚必须成对出现！", "BpmnModelValidator_1", "bos-wf-engine", new Object[0]));
            } else if (pair < 0) {
                result.add(ResManager.loadKDString("流程中拆分和汇聚必须成对出现！", "BpmnModelValidator_1", "bos-wf-engine", new Object[0]));
            }

            // Runs only when the counts balance and no earlier message exists. The return values
            // of both calls are not used; only whether they throw matters. Any exception is
            // reported as the same pairing message.
            try {
                if (result.isEmpty()) {
                    process.getForkJoinModels();
                    // 得到影响汇聚的开启条件
                    process.getNodeAffectJoinNodeComeFlow();
                }
            } catch (Exception e) {
                result.add(ResManager.loadKDString("流程中拆分和汇聚必须成对出现！", "BpmnModelValidator_1", "bos-wf-engine", new Object[0]));
            }

        }
        // Every element is visited and messages accumulate without an early return. Start and end
        // events were already checked above, boundary events have their own rules, and everything
        // else goes to validateFlowElement.
        for (FlowElement element : elements) {
            if (element instanceof StartEvent) {// 跳过开始结束节点
                logger.info("empty infos for StartEvent!");
                continue;
            }
            if (element instanceof EndEvent) {
                logger.info("empty infos for EndEvent!");
                continue;
            }
            if (element instanceof BoundaryEvent) {
                result.addAll(validateBoundaryEvent((BoundaryEvent) element));
                continue;
            }
            result.addAll(validateFlowElement(element));
        }

        // Runs for every process type, after the element checks, and may append one more message.
        validateBoundaryBraches(process, result);

        return result;
    }

    /**
     * Adds at most one message, returning at the first offending node found in the boundary node
     * lists. A fork counts only when its out-set is "leavewhenallmeet", but any join counts
     * regardless of its in-set. The map returned by getBoundaryNodes is dereferenced directly, so
     * it must not be null.
     */
    private void validateBoundaryBraches(Process process, List<String> result) {
        Map<String, List<FlowNode>> boundaryNodes = process.getBoundaryNodes();
        if (!boundaryNodes.isEmpty()) {
            Iterator<Map.Entry<String, List<FlowNode>>> iterator = boundaryNodes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<FlowNode>> entry = iterator.next();
                for (FlowNode fn : entry.getValue()) {
                    // 拆分+会签+节点内同意
                    if (fn.getFork() != null && fn.getFork() && "leavewhenallmeet".equals(fn.getOutSet())) {
                        result.add(
                                ResManager.loadKDString("边界事件内节点不支持分支汇聚！", "BpmnModelValidator_4", "bos-wf-engine", new Object[0]));
                        return;
                    }
                    // 汇聚
                    if (fn.getJoin() != null && fn.getJoin()) {
                        result.add(
                                ResManager.loadKDString("边界事件内节点不支持分支汇聚！", "BpmnModelValidator_4", "bos-wf-engine", new Object[0]));
                        return;
                    }
                }
            }

        }

    }

    /**
     * A boundary event must have at least one outgoing flow and no incoming flow; both messages
     * can be added. Name and id go into String.format as they are, so the id is not trimmed as
     * getFormattedTip would trim it.
     */
    private List<String> validateBoundaryEvent(BoundaryEvent boundary) {

        List<String> result = new ArrayList<String>();

        if (boundary.getOutgoingFlows().isEmpty()) // 边界节点必须有出去的连线
        {
            result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]必须有出去的连线。", "BpmnModelValidator_5", "bos-wf-engine",
                    new Object[0]), boundary.getName(), boundary.getId()));
        }

        if (!boundary.getIncomingFlows().isEmpty()) {
            result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]不能有进入的连线。", "BpmnModelValidator_6", "bos-wf-engine",
                    new Object[0]), boundary.getName(), boundary.getId()));
        }
        return result;
    }

    /**
     * Yields zero, one or two messages: one for any incoming flow and one for having no outgoing
     * flow. The id is inserted in full.
     */
    public List<String> validateStartEvent(StartEvent start) {

        List<String> result = new ArrayList<String>();

        if (!start.getIncomingFlows().isEmpty()) // 开始节点不能有进入的连线
        {
            result.add(String.format(
                    ResManager.loadKDString("%1$s节点[%2$s]必须是起始位置的节点，不能有进入的连线。", "BpmnModelValidator_7", "bos-wf-engine",
                            new Object[0]),
                    start.getName(), start.getId()));
        }

        if (start.getOutgoingFlows().isEmpty()) // 开始节点必须有出去的连线
        {
            result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]后面必须连接其他节点。", "BpmnModelValidator_8", "bos-wf-engine",
                    new Object[0]), start.getName(), start.getId()));
        }

        return result;
    }

    /**
     * Mirrors validateStartEvent in reverse: any outgoing flow is an error, and so is having no
     * incoming flow.
     */
    public List<String> validateEndEvent(EndEvent end) {

        List<String> result = new ArrayList<String>();

        if (!end.getOutgoingFlows().isEmpty()) // 结束节点不能有出去的连线
        {
            result.add(String.format(
                    ResManager.loadKDString("%1$s节点[%2$s]必须是终止位置的节点，不能有出去的连线。", "BpmnModelValidator_9", "bos-wf-engine",
                            new Object[0]),
                    end.getName(), end.getId()));
        }

        if (end.getIncomingFlows().isEmpty()) // 结束节点必须有进入的连线
        {
            result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]前面必须连接其他节点。", "BpmnModelValidator_10", "bos-wf-engine",
                    new Object[0]), end.getName(), end.getId()));
        }

        return result;
    }

    /**
     * A SubProcess is checked only for a non-empty sub-process id and then returns, so its
     * connections are not checked. A FlowNode must have incoming and outgoing flows, and a
     * SequenceFlow must have non-empty source and target refs. Any other element type yields an
     * empty list.
     */
    public List<String> validateFlowElement(FlowElement element) {

        List<String> result = new ArrayList<String>();

        if (element instanceof SubProcess) {// 子流程
            SubProcess subProcess = (SubProcess) element;
            if (WfUtils.isEmpty(subProcess.getSubProcessId())) {
                result.add(getFormattedTip(ResManager.loadKDString("%1$s节点[%2$s]的子流程属性不能为空。", "BpmnModelValidator_11",
                        "bos-wf-engine", new Object[0]), subProcess.getName(),
                        subProcess.getId()));
            }
            return result;
        }

        if (element instanceof FlowNode) {

            FlowNode node = (FlowNode) element;

            if (node.getIncomingFlows().isEmpty()) // FlowNode 必须有进入的连线
            {
                result.add(getFormattedTip(ResManager.loadKDString("%1$s节点[%2$s]必须有进入的连线。", "BpmnModelValidator_12",
                        "bos-wf-engine", new Object[0]), node.getName(),
                        node.getId()));
            }

            if (node.getOutgoingFlows().isEmpty()) // FlowNode 必须有出去的连线(边界补偿事件后的节点除外)
            {
                // A node without outgoing flows is still accepted when the source of its first
                // incoming flow is a boundary event of type "BoundaryCompensateEvent"; only index
                // 0 is examined. With no incoming flows the source is null, the instanceof test
                // fails, and the message is added.
                FlowElement sourceEle = node.getIncomingFlows().isEmpty() ? null
                        : node.getIncomingFlows().get(0).getSourceFlowElement();
                if (sourceEle instanceof BoundaryEvent && "BoundaryCompensateEvent".equals(((BoundaryEvent) sourceEle).getType())) {
                    // 边界补偿节点特殊处理
                } else {
                    result.add(getFormattedTip(ResManager.loadKDString("%1$s节点[%2$s]必须有出去的连线。", "BpmnModelValidator_5",
                            "bos-wf-engine", new Object[0]), node.getName(),
                            node.getId()));
                }
            }
        } else if (element instanceof SequenceFlow) {

            SequenceFlow flow = (SequenceFlow) element;

            if (WfUtils.isEmpty(flow.getSourceRef())) {
                result.add(getFormattedTip(ResManager.loadKDString("%1$s连线[%2$s]必须有源节点。", "BpmnModelValidator_13",
                        "bos-wf-engine", new Object[0]), flow.getName(),
                        flow.getId()));
            }

            if (WfUtils.isEmpty(flow.getTargetRef())) {
                result.add(getFormattedTip(ResManager.loadKDString("%1$s连线[%2$s]必须有目标节点。", "BpmnModelValidator_14",
                        "bos-wf-engine", new Object[0]), flow.getName(),
                        flow.getId()));
            }
        }

        return result;
    }

    /**
     * A null or empty name becomes "". The id keeps only the part after its last underscore, for
     * example "UserTask_3" becomes "3"; with no underscore, lastIndexOf returns -1 and the whole
     * id is kept. The id must not be null.
     */
    private String getFormattedTip(String tpl, String name, String id) {
        name = WfUtils.isNotEmpty(name) ? name : "";
        id = id.substring(id.lastIndexOf('_') + 1);
        return String.format(tpl, name, id);
    }

}
