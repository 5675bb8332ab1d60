/*
 * Builds the decision options offered at a running task's node. The task gives the process
 * definition, the instance and the node key, and ProcessDefinitionUtil resolves the BPMN model
 * from them. Each DecisionOption of the node is then copied into a WFDecisionOption with its
 * number, name, audit type, default flag and reject targets. A null decisionNumber keeps every
 * option; an unknown number gives an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The decision options of a task's node with their reject targets; with a decision number only
 * that option is returned.
 */
public class GetApprovalDecisionOptionsCmd implements Command<List<WFDecisionOption>> {

    private Long taskId;
    private String decisionNumber;

    public GetApprovalDecisionOptionsCmd(Long taskId, String decisionNumber) {
        this.taskId = taskId;
        this.decisionNumber = decisionNumber;
    }

    @Override
    public List<WFDecisionOption> execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // Only running tasks are searched. A finished or unknown task id fails with the
        // task-not-found message instead of returning an empty list.
        if (task == null) {
            throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
        FlowElement node = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
        List<WFDecisionOption> options = new ArrayList<>();
        // A node missing from the model, or a node with no decision options, yields an empty list,
        // not an error.
        if (node == null || node.getDecisionOptions() == null) {
            return options;
        }
        for (DecisionOption decisionOption : node.getDecisionOptions()) {
            // The filter uses exact string equality, so options whose number is null are skipped
            // whenever a number is asked for.
            if (decisionNumber != null && !decisionNumber.equals(decisionOption.getNumber())) {
                continue;
            }
            WFDecisionOption option = new WFDecisionOption();
            option.setNumber(decisionOption.getNumber());
            option.setName(new LocaleString(decisionOption.getName()));
            option.setAuditType(decisionOption.getAuditType());
            option.setDefaultDecision(decisionOption.isDefaultDecision());
            List<WFRejectNodesModel> rejectOptions = new ArrayList<>();
            // Only the item id of each reject target is carried over. A null reject list becomes
            // an empty one, so every returned option has a non-null list.
            if (decisionOption.getRejectOptions() != null) {
                for (SelectNodesModel selectNode : decisionOption.getRejectOptions()) {
                    WFRejectNodesModel rejectNode = new WFRejectNodesModel();
                    rejectNode.setItemId(selectNode.getItemId());
                    rejectOptions.add(rejectNode);
                }
            }
            option.setRejectOptions(rejectOptions);
            options.add(option);
        }
        return options;
    }
}
