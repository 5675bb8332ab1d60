/*
 * Answers a node macro from three sources and stops at the first that gives a value: the next-node
 * calculation's transient map, then the precomputation walk's record of the node, then the stored
 * history of activity records and approval comments. The helpers decide, from activity record ids
 * and executions, whether the node's decision is still the one it was left with. Every lookup goes
 * through Context.getCommandContext(), so it must run inside a command.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * Resolves a node's "<nodeId>AuditNumber" (its decision), "<nodeId>Assignee" (its approver) and
 * "<nodeId>ExecutionType" (how it was passed) as the next-node calculation takes them
 * (GetNextUseableUserTaskNodeCmd), or while precomputing, for a node the walk passed, what it recorded
 * (its decision and handlers where it has them): the latest approving comment of the node with a user, not a joint's
 * member's skipped as a repeat approver where another member of the joint voted by hand (for the
 * decision of an approval node being left, a joint's member's who decided it, or of a node the execution passed
 * since it last came to a node a user handles, that one included, a reject too: the decision it is left with; none
 * for such a node skipped, in the history or the walk, not for a joint's member skipped), and its latest activity
 * record, whose type, where strong control cleared it, counts as by hand.
 */
public class NodeDecisionMacroParserImpl extends DefaultMacroParserImpl {

    public NodeDecisionMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // the approvers the next-node calculation gives (ConditionUtil.handleMacroForCalculateNextNode)
        Object nextNodeVariable = execution.getTransientVariable("getnextnode_variable");
        // The map is looked up by the whole macro. A missing key or a null value falls through to
        // the other sources.
        if (nextNodeVariable instanceof Map && ((Map<?, ?>) nextNodeVariable).get(macro) != null) {
            return ((Map<?, ?>) nextNodeVariable).get(macro);
        }
        // The suffix decides the kind of macro. One ending in neither the execution-type nor the
        // assignee suffix is treated as a decision macro.
        boolean executionType = macro.endsWith(CalculatorConstants.EXECUTION_TYPE);
        boolean assignee = macro.endsWith(CalculatorConstants.MACRO_ASSIGNEE);
        // Only the suffix's length is removed. For example, a 20-character macro with an
        // 11-character suffix gives the first 9 characters as nodeId; a decision macro is always
        // cut by MACRO_AUDITNUMBER's length.
        String nodeId = macro.substring(0, macro.length() - (executionType ? CalculatorConstants.EXECUTION_TYPE
                : assignee ? CalculatorConstants.MACRO_ASSIGNEE : CalculatorConstants.MACRO_AUDITNUMBER).length());
        // while precomputing, how the walk passed the node (PercomputatorUtils.addNodeDesc)
        Object ctx = execution.getTransientVariable("percomputation_ctx");
        NodeTempVariable passed = ctx instanceof Map ? (NodeTempVariable) ((Map<?, ?>) ctx).get(nodeId) : null;
        // The walk's record is used only once it has an execution type. An assignee macro without
        // assignee ids, or a decision macro without a decision that was not skipped, falls through
        // to the history.
        if (passed != null && passed.getExecutionType() != null) {
            if (executionType) {
                return passed.getExecutionType();
            } else if (assignee && !passed.getAssigneeIds().isEmpty()) {
                return WfUtils.listToString(passed.getAssigneeIds(), ",");
            } else if (!assignee && WfUtils.isNotEmpty(passed.getDecisionNumber())) {
                return passed.getDecisionNumber();
            } else if (!assignee && "skip".equals(passed.getExecutionType())) {
                return "";
            }
        }
        // Fetches every activity record of the node in this instance; the code judges the node by
        // passes.get(0).
        List<HistoricActivityInstanceEntity> passes = Context.getCommandContext().getHistoricActivityInstanceEntityManager()
                .findByActivityId(execution.getProcessInstanceId(), nodeId);
        if (executionType) {
            if (passes == null || passes.isEmpty()) {
                return "";
            }
            // An empty stored type reads as "byHand". A node never passed gives "", while a passed
            // node always gives a non-empty type.
            return WfUtils.isEmpty(passes.get(0).getExecutionType()) ? "byHand" : passes.get(0).getExecutionType();
        }
        // left is always false for assignee macros. Since && binds before ||, it holds either when
        // the node is the current AuditTask, or when the node has a record and no node a user
        // handles was reached since it.
        boolean left = !assignee && (nodeId.equals(execution.getCurrentActivityId())
                && execution.getCurrentFlowElement() instanceof AuditTask
                || passes != null && !passes.isEmpty() && !handledSince(execution, passes.get(0)));
        // A skipped pass outside a joint (no parent task) gives "" before any comment is read. A
        // joint member's skip falls through, so the decision can still come from a comment.
        if (left && passes != null && !passes.isEmpty() && "skip".equals(passes.get(0).getExecutionType())
                && passes.get(0).getParentTaskId() == null) {
            return "";
        }
        for (CommentEntity comment : Context.getCommandContext().getCommentEntityManager()
                .findCommentsByProcessInstanceIdAndActivityId(execution.getProcessInstanceId(), nodeId)) {
            // Comments are taken in the order the manager returns them, and the first match wins.
            // Example: with left false, a reject comment is passed over and a later approve
            // comment is returned; with left true, the reject itself is returned.
            if (("approve".equals(comment.getDecisionType()) || left && "reject".equals(comment.getDecisionType()))
                    && comment.getUserId() != null && !skippedBesideAVote(passes, comment.getTaskId())) {
                return assignee ? String.valueOf(comment.getUserId()) : comment.getResultNumber();
            }
        }
        // No usable comment, or no comments at all, gives "" for both assignee and decision
        // macros.
        return "";
    }

    /**
     * Whether the execution (or a joint's member's execution under it) came, after the pass, to another node a user handles
     * (by hand, decided or not), in the history or, while precomputing, in the walk on it (PercomputatorUtils.addNodeDesc);
     * also such a node on its way since the pass, back along the records' sources: for an execution made at a fork, the way
     * before the fork (not another branch of it).
     */
    private static boolean handledSince(ExecutionEntity execution, HistoricActivityInstanceEntity pass) {
        // way collects the records on the current execution's path back to the pass. It starts at
        // the execution's current activity record and follows getSourceElementId as a record id at
        // each step. It stops at null or at a record whose id is not above the pass's id, because
        // ids above the pass's id count as later.
        HistoricActivityInstanceEntityManager records = Context.getCommandContext().getHistoricActivityInstanceEntityManager();
        Set<Long> way = new HashSet<>();
        for (HistoricActivityInstanceEntity on = records.findById(execution.getCurrentActInstId()); on != null && on.getId() > pass.getId();
                on = records.findById(on.getSourceElementId())) {
            way.add(on.getId());
        }
        for (HistoricActivityInstanceEntity later : records.findByProcessInstanceId(execution.getProcessInstanceId())) {
            // A later record counts only if it has a task and was handled by hand (empty type or
            // "byHand"). It must also belong to this execution, to the traced path, or to a joint
            // member whose joint task ran on this execution.
            if (later.getId() > pass.getId() && WfUtils.isNotEmpty(later.getTaskId())
                    && (WfUtils.isEmpty(later.getExecutionType()) || "byHand".equals(later.getExecutionType()))
                    && (execution.getId().equals(later.getExecutionId()) || way.contains(later.getId())
                    || later.getParentTaskId() != null && memberOf(execution, later.getParentTaskId()))) {
                return true;
            }
        }
        // Without such a record, the precomputation flag decides. It is absent outside
        // precomputation, which gives false.
        return Boolean.TRUE.equals(execution.getTransientVariable("percomputation_byhand"));
    }

    /** Whether the joint task a member's task belongs to was on the given execution (in the history: members' executions end with the joint). */
    private static boolean memberOf(ExecutionEntity execution, Long parentTaskId) {
        // A joint task that cannot be found gives false.
        HistoricTaskInstanceEntity joint = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(parentTaskId);
        return joint != null && execution.getId().equals(joint.getExecutionId());
    }

    /** Whether the task is a joint's member's skipped as a repeat approver (his automatic agreement) where another member of the joint voted by hand. */
    private static boolean skippedBesideAVote(List<HistoricActivityInstanceEntity> passes, Long taskId) {
        // Checks every pair of the node's records, so the work grows with the square of their
        // number. True needs a skip record of this task inside a joint, plus a finished byHand
        // record with an assignee and the same parent task; a null taskId always gives false.
        for (HistoricActivityInstanceEntity skip : passes) {
            for (HistoricActivityInstanceEntity vote : passes) {
                if (taskId != null && taskId.equals(skip.getTaskId()) && "skip".equals(skip.getExecutionType()) && skip.getParentTaskId() != null
                        && skip.getParentTaskId().equals(vote.getParentTaskId()) && "byHand".equals(vote.getExecutionType()) && vote.getEndTime() != null
                        && vote.getAssigneeId() != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
