package kd.bos.workflow.engine.impl.calculator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * Resolves a node's "<nodeId>AuditNumber" (its decision), "<nodeId>Assignee" (its approver) and
 * "<nodeId>ExecutionType" (how it was passed) as the next-node calculation takes them
 * (GetNextUseableUserTaskNodeCmd): the latest approving comment of the node with a user (for the
 * decision of a joint being left, its member's who decided it, a reject too: the decision it is left
 * with), and its latest activity record, whose type, where strong control cleared it, counts as by hand.
 */
public class NodeDecisionMacroParserImpl extends DefaultMacroParserImpl {

    public NodeDecisionMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // the approvers the next-node calculation gives (ConditionUtil.handleMacroForCalculateNextNode)
        Object nextNodeVariable = execution.getTransientVariable("getnextnode_variable");
        if (nextNodeVariable instanceof Map && ((Map<?, ?>) nextNodeVariable).get(macro) != null) {
            return ((Map<?, ?>) nextNodeVariable).get(macro);
        }
        if (macro.endsWith(CalculatorConstants.EXECUTION_TYPE)) {
            List<HistoricActivityInstanceEntity> passes = Context.getCommandContext().getHistoricActivityInstanceEntityManager()
                    .findByActivityId(execution.getProcessInstanceId(), macro.substring(0, macro.length() - CalculatorConstants.EXECUTION_TYPE.length()));
            if (passes == null || passes.isEmpty()) {
                return "";
            }
            return WfUtils.isEmpty(passes.get(0).getExecutionType()) ? "byHand" : passes.get(0).getExecutionType();
        }
        boolean assignee = macro.endsWith(CalculatorConstants.MACRO_ASSIGNEE);
        String nodeId = macro.substring(0, macro.length()
                - (assignee ? CalculatorConstants.MACRO_ASSIGNEE : CalculatorConstants.MACRO_AUDITNUMBER).length());
        boolean jointLeft = !assignee && nodeId.equals(execution.getCurrentActivityId())
                && execution.getCurrentFlowElement() instanceof YunzhijiaTask;
        for (CommentEntity comment : Context.getCommandContext().getCommentEntityManager()
                .findCommentsByProcessInstanceIdAndActivityId(execution.getProcessInstanceId(), nodeId)) {
            if (("approve".equals(comment.getDecisionType()) || jointLeft && "reject".equals(comment.getDecisionType()))
                    && comment.getUserId() != null) {
                return assignee ? String.valueOf(comment.getUserId()) : comment.getResultNumber();
            }
        }
        return "";
    }
}
