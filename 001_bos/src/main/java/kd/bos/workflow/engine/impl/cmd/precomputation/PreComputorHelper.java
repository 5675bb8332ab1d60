/*
 * Builds a DefaultPrecomputatorCmd to predict a process path and runs it in a command context. The
 * command predicts either from a running instance or, when there is none, from a process
 * definition and bill data. The public readers share one filter, getAfterNodes, which keeps only
 * normal items that are not sequence flows and are not the current node, in the record's own
 * order. getNextAfterAuditNode takes the first kept item whose assignee list holds the user, so
 * the order of getPcrData decides which node is returned.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * Runs the pre-computation of a process and reads the nodes it predicts.
 */
public class PreComputorHelper {

    /**
     * Node type of the record items that stand for connecting flows rather than nodes;
     * getAfterNodes drops them.
     */
    private static final String SEQUENCEFLOW = "SequenceFlow";

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private PreComputorHelper() {
    }

    /**
     * The path of the running instance predicted in after-audit mode.
     */
    public static IPreComputorRecord doAfterAuditPreComputor(Long procInstId) {
        // The command context comes from Context rather than from a parameter, so one must be
        // current when this is called.
        return new DefaultPrecomputatorCmd(procInstId, DefaultPrecomputatorCmd.MODEL_AFTERAUDIT)
                .execute(Context.getCommandContext());
    }

    /**
     * The path of the running instance predicted in after-audit mode from the approval page, as if
     * the current node were passed with the decision chosen there.
     */
    public static IPreComputorRecord getPreComputorRecordFromApprovalPageForAfterAudit(Long procInstId,
            DecisionOption decision, AuditTask currentNode, TaskEntity nodeTask) {
        // Same command as doAfterAuditPreComputor with the decision added to its constructor
        // arguments.
        return new DefaultPrecomputatorCmd(procInstId, DefaultPrecomputatorCmd.MODEL_AFTERAUDIT, decision)
                .execute(Context.getCommandContext());
    }

    /**
     * The first predicted node after the current one that the user handles; null when none.
     */
    public static IPreComputorRecordItem getNextAfterAuditNode(IPreComputorRecord record, String currentActivityId,
            Long userId) {
        // A missing record gives null, the same answer as finding no node for the user.
        if (record == null) {
            return null;
        }
        for (IPreComputorRecordItem item : getAfterNodes(record, currentActivityId)) {
            // A null assignee list is skipped rather than failing. For example, with A (assignees
            // [5]) and B (assignees [7, 9]) after the current node and userId 9, B is returned.
            if (item.getAssignee() != null && item.getAssignee().contains(userId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The nodes predicted after the current node, under "afternodes": of the running instance
     * when there is one, else of the process definition for the bill.
     */
    public static Map<String, Object> getNextPreComputorRecordItem(Long procInstId, Long procdefId,
            DynamicObject dataEntity, CommandContext commandContext, String nodeIdForCurrent) {
        IPreComputorRecord record;
        // A procInstId that fails WfUtils.isNotEmpty switches to the definition-and-bill
        // constructor, so procdefId and dataEntity are read only in that case.
        if (WfUtils.isNotEmpty(procInstId)) {
            record = new DefaultPrecomputatorCmd(procInstId).execute(commandContext);
        } else {
            record = new DefaultPrecomputatorCmd(procdefId, dataEntity).execute(commandContext);
        }
        // The list stored under afternodes is newly built by getAfterNodes, so callers can change
        // it without touching the record.
        Map<String, Object> result = new HashMap<>(2);
        result.put("afternodes", getAfterNodes(record, nodeIdForCurrent));
        return result;
    }

    /**
     * Iterates record.getPcrData() in order; unlike getNextAfterAuditNode, it needs a non-null
     * record.
     */
    private static List<IPreComputorRecordItem> getAfterNodes(IPreComputorRecord record, String currentNodeId) {
        List<IPreComputorRecordItem> nodes = new ArrayList<>();
        for (IPreComputorRecordItem item : record.getPcrData()) {
            // Boolean.TRUE.equals treats a null isNormal as not normal, and items without a node
            // id are dropped. For example, items [start, flow1 (SequenceFlow), audit1 (current),
            // audit2 (isNormal false), audit3] with current audit1 give [start, audit3]; a null
            // currentNodeId removes no item by id.
            if (Boolean.TRUE.equals(item.getIsNormal()) && !SEQUENCEFLOW.equals(item.getNodeType())
                    && item.getNodeId() != null && !item.getNodeId().equals(currentNodeId)) {
                nodes.add(item);
            }
        }
        return nodes;
    }
}
