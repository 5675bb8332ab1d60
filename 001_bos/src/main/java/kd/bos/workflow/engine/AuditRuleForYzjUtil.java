package kd.bos.workflow.engine;

import kd.bos.workflow.bpmn.model.YunzhijiaTask;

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
}
