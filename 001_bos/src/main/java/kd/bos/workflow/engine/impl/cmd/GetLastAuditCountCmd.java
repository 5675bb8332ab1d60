/*
 * Loads the node's comments for the instance and finds the newest one of type "comment" by time.
 * It then counts the "comment" entries in that comment's group, filtered by decision type when
 * auditType is given; with no dated comment it returns 0.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * How many audits the node's last run took in the process instance: the approval comments of the
 * node that share the group of its latest approval comment, only those of the given audit type
 * when one is given.
 */
public class GetLastAuditCountCmd implements Command<Integer>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private String nodeId;
    private String auditType;

    public GetLastAuditCountCmd(Long processInstanceId, String nodeId, String auditType) {
        this.processInstanceId = processInstanceId;
        this.nodeId = nodeId;
        this.auditType = auditType;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        List<CommentEntity> comments = commandContext.getCommentEntityManager()
                .findCommentsByProcessInstanceIdAndActivityId(processInstanceId, nodeId);
        CommentEntity latest = null;
        for (CommentEntity comment : comments) {
            // Only comments with a time can be the newest; because after is strict, of two
            // comments with the same time the one listed first stays.
            if ("comment".equals(comment.getType()) && comment.getTime() != null
                    && (latest == null || comment.getTime().after(latest.getTime()))) {
                latest = comment;
            }
        }
        if (latest == null) {
            return 0;
        }
        int count = 0;
        // Groups match through Objects.equals, so a null group counts the other null-group
        // comments, and undated comments still count here. For example, B(g2, time 20) and C(g2,
        // time 15, reject) give 2, or 1 with auditType reject.
        for (CommentEntity comment : comments) {
            if ("comment".equals(comment.getType()) && Objects.equals(latest.getGroupId(), comment.getGroupId())
                    && (auditType == null || auditType.equals(comment.getDecisionType()))) {
                count++;
            }
        }
        return count;
    }
}
