/*
 * Decides from approval counts whether a countersign node's vote rule is met, reading the node's
 * settings from a YunzhijiaTask; it is a static utility with no state. isThroughBusinessModel
 * dispatches on the business model to the proportion checks. The two
 * isAutoAuditForNoNeedCountersign overloads feed it either a count fetched by GetLastAuditCountCmd
 * or a count the caller supplies. Every public check returns false for a non-positive total or for
 * an audit type other than "approve", and the countersign checks treat a null audit type as
 * "approve".
 */
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditCountCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditParticipantsCmd;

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
     * "Pass by proportion": an approving decision carries the node once the approvals meet the
     * node's pass type: any one approval, the pass fraction, or else at least the node's pass
     * percentage of the given total.
     */
    public static boolean isThroughPassPercent(int approveCount, int total, YunzhijiaTask yzjTask,
            String auditType) {
        if (total <= 0 || !APPROVE.equals(auditType)) {
            return false;
        }
        // passByAnyOne is met by a single approval, whatever the total.
        if ("passByAnyOne".equals(yzjTask.getPasstype())) {
            return approveCount > 0;
        }
        if ("passByFraction".equals(yzjTask.getPasstype())) {
            return isFractionReached(approveCount, total, yzjTask.getPassfraction());
        }
        // Any other pass type, null included, falls back to the percentage: 3 of 4 approvals give
        // 75, which meets a pass percentage of 75 but not 80.
        return isApproveShareReached(approveCount, total, auditType, yzjTask.getPassPercentage());
    }

    /**
     * Scales the count by 100 before dividing, so the share can be compared with a 0 to 100
     * percentage: 2 of 3 gives 66.67, which meets 66 but not 67.
     */
    private static boolean isApproveShareReached(int approveCount, int total, String auditType, double percentage) {
        if (total <= 0 || !"approve".equals(auditType)) {
            return false;
        }
        return approveCount * 100 / (double) total >= percentage;
    }

    /**
     * "No need to countersign again": the approvals the node's last run took already carry the
     * node for the given number of participants. A null audit type stands for an approval.
     */
    public static boolean isAutoAuditForNoNeedCountersign(ExecutionEntity execution, YunzhijiaTask yzjTask,
            int participantCount, CommandContext commandContext, String auditType) {
        // With the setting off, the node is never passed automatically and no count is fetched.
        if (!yzjTask.isNoNeedCountersign()) {
            return false;
        }
        // The count comes from GetLastAuditCountCmd for this process instance, this node's id and
        // "approve", and is weighed against participantCount.
        int approveCount = new GetLastAuditCountCmd(execution.getProcessInstanceId(), yzjTask.getId(), "approve")
                .execute(commandContext);
        return isThroughBusinessModel(approveCount, participantCount, yzjTask, auditType);
    }

    /**
     * Whether the approvals counted for the node (for example earlier consents of repeat approvers)
     * carry it under its business model. A null audit type stands for an approval.
     */
    public static boolean isAutoAuditForNoNeedCountersign(List<Long> approverIds, ExecutionEntity execution,
            YunzhijiaTask yzjTask, int participantCount, CommandContext commandContext, int approveCount,
            boolean isRepeater, String auditType) {
        // The result is decided from approveCount against participantCount under the node's
        // business model, just as the other overload does with its fetched count.
        return isThroughBusinessModel(approveCount, participantCount, yzjTask, auditType);
    }

    private static boolean isThroughBusinessModel(int approveCount, int total, YunzhijiaTask yzjTask,
            String auditType) {
        String type = auditType == null ? "approve" : auditType;
        // A zero count never passes, so even passByOne needs at least one approval.
        if (total <= 0 || approveCount <= 0 || !"approve".equals(type)) {
            return false;
        }
        String model = yzjTask.getBusinessModel();
        if ("passByOne".equals(model)) {
            return true;
        } else if ("oneVoteVeto".equals(model) || "allVote".equals(model)) {
            // Both models need every participant's approval: 4 of 5 fails and 5 of 5 passes.
            return approveCount >= total;
        } else if ("voteOnProportion".equals(model)) {
            return isThroughVotePercentage(approveCount, total, yzjTask, type);
        } else if ("voteByPassProportion".equals(model)) {
            // isThrough switches on the same business model again, so for this case it reaches
            // isThroughPassPercent.
            return isThrough(yzjTask, approveCount, total);
        }
        return false;
    }

    private static final String APPROVE = "approve";

    /**
     * Maps the business model to its rule without an audit type and treats the decision as an
     * approval; a null model or a zero count never passes.
     */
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
                return isThroughPassPercent(approveCount, total, yzjTask, APPROVE);
            default:
                return false;
        }
    }

    /** The fraction is written "numerator/denominator", e.g. "2/3". */
    private static boolean isFractionReached(int approveCount, int total, String fraction) {
        // A null fraction, or one without a slash, never passes.
        if (fraction == null || !fraction.contains("/")) {
            return false;
        }
        String[] parts = fraction.split("/");
        // Only the first two slash-separated parts are read: "2/3" gives 0.667, which 2 of 3
        // approvals meet exactly and 1 of 2 does not.
        double share = Double.parseDouble(parts[0].trim()) / Double.parseDouble(parts[1].trim());
        return approveCount / (double) total >= share;
    }

}
