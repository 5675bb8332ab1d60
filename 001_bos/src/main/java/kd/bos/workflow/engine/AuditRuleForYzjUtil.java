package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The vote rules of a countersign node: whether the approvals counted so far carry the node.
 */
public class AuditRuleForYzjUtil {

    private AuditRuleForYzjUtil() {
    }

    /**
     * "Vote on proportion": an approving decision carries the node once the approvals make up at
     * least the node's vote percentage of the given total.
     */
    public static boolean isThroughVotePercentage(int approveCount, int total, YunzhijiaTask yzjTask,
            String auditType) {
        return isApproveShareReached(approveCount, total, auditType, yzjTask.getVotePercentage());
    }

    /**
     * "Pass by proportion": an approving decision carries the node once the approvals make up at
     * least the node's pass percentage of the given total.
     */
    public static boolean isThroughPassPercent(int approveCount, int total, YunzhijiaTask yzjTask,
            String auditType) {
        return isApproveShareReached(approveCount, total, auditType, yzjTask.getPassPercentage());
    }

    private static boolean isApproveShareReached(int approveCount, int total, String auditType, double percentage) {
        if (total <= 0 || !"approve".equals(auditType)) {
            return false;
        }
        return approveCount * 100 / (double) total >= percentage;
    }

    /**
     * "Agreed, no need to countersign again": whether the approvals of the node's last round,
     * with the current decision when it approves, carry the node under its business model for
     * the given number of participants.
     */
    public static boolean isAutoAuditForNoNeedCountersign(ExecutionEntity execution, YunzhijiaTask yzjTask,
            int participantCount, CommandContext commandContext, String auditType) {
        if (!yzjTask.isNoNeedCountersign() || participantCount <= 0) {
            return false;
        }
        List<Long> lastApprovers = new GetLastAuditParticipantsCmd(execution.getProcessInstanceId(), yzjTask.getId(),
                APPROVE, null).execute(commandContext);
        return isThrough(yzjTask, lastApprovers.size() + ("approve".equals(auditType) ? 1 : 0), participantCount);
    }

    /**
     * Whether the given approvals carry the node under its business model for the given number of
     * participants. With addLastApprovers on a node that needs no second countersign, the
     * approvers of the node's last round join the approvers (and the count) first.
     */
    public static boolean isAutoAuditForNoNeedCountersign(List<Long> approvers, ExecutionEntity execution,
            YunzhijiaTask yzjTask, int participantCount, CommandContext commandContext, int approveCount,
            boolean addLastApprovers, String auditType) {
        int count = approveCount + ("approve".equals(auditType) ? 1 : 0);
        if (addLastApprovers && yzjTask.isNoNeedCountersign()) {
            for (Long userId : new GetLastAuditParticipantsCmd(execution.getProcessInstanceId(), yzjTask.getId(),
                    APPROVE, null).execute(commandContext)) {
                if (!approvers.contains(userId)) {
                    approvers.add(userId);
                    count++;
                }
            }
        }
        return participantCount > 0 && isThrough(yzjTask, count, participantCount);
    }

    private static final String APPROVE = "approve";

    private static boolean isThrough(YunzhijiaTask yzjTask, int approveCount, int total) {
        String businessModel = yzjTask.getBusinessModel();
        if (businessModel == null || approveCount <= 0) {
            return false;
        }
        switch (businessModel) {
            case "passByOne":
                return true;
            case "oneVoteVeto":
            case "allVote":
                return approveCount >= total;
            case "voteOnProportion":
                return isApproveShareReached(approveCount, total, APPROVE, yzjTask.getVotePercentage());
            case "voteByPassProportion":
                if ("passByAnyOne".equals(yzjTask.getPasstype())) {
                    return true;
                }
                if ("passByFraction".equals(yzjTask.getPasstype())) {
                    return isFractionReached(approveCount, total, yzjTask.getPassfraction());
                }
                return isApproveShareReached(approveCount, total, APPROVE, yzjTask.getPassPercentage());
            default:
                return false;
        }
    }

    /** The fraction is written "numerator/denominator", e.g. "2/3". */
    private static boolean isFractionReached(int approveCount, int total, String fraction) {
        if (fraction == null || !fraction.contains("/")) {
            return false;
        }
        String[] parts = fraction.split("/");
        double share = Double.parseDouble(parts[0].trim()) / Double.parseDouble(parts[1].trim());
        return approveCount / (double) total >= share;
    }
}
