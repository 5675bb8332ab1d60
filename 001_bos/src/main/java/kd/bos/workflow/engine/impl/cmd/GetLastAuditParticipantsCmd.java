/*
 * Walks the node's comments in the order the manager returns them, fixing the round from the first
 * comment that has both a decision type and a group id. It then collects distinct user ids from
 * that group's comments in order of first appearance.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * The users who decided in the node's last round of approval (the newest comment group of the
 * node): those whose decision has the given audit type (any decision without one), limited to
 * the given users when a list is given.
 */
public class GetLastAuditParticipantsCmd implements Command<List<Long>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long processInstanceId;
    private final String activityId;
    private final String auditType;
    private final List<Long> userIds;

    public GetLastAuditParticipantsCmd(Long processInstanceId, String activityId, String auditType,
            List<Long> userIds) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
        this.auditType = auditType;
        this.userIds = userIds;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        List<Long> participants = new ArrayList<>();
        // newest first
        List<CommentEntity> comments = commandContext.getCommentEntityManager()
                .findCommentsByProcessInstanceIdAndActivityId(processInstanceId, activityId);
        String lastGroupId = null;
        for (CommentEntity comment : comments) {
            if (WfUtils.isEmpty(comment.getDecisionType()) || WfUtils.isEmpty(comment.getGroupId())) {
                continue;
            }
            // The group is fixed before the type and user filters apply, so when no one in the
            // newest group matches, the result is empty rather than taken from an older group.
            if (lastGroupId == null) {
                lastGroupId = comment.getGroupId();
            } else if (!lastGroupId.equals(comment.getGroupId())) {
                continue;
            }
            Long userId = comment.getUserId();
            // contains keeps each user once; a null auditType or a null userIds list turns that
            // filter off.
            if (userId != null && !participants.contains(userId)
                    && (auditType == null || auditType.equals(comment.getDecisionType()))
                    && (userIds == null || userIds.contains(userId))) {
                participants.add(userId);
            }
        }
        return participants;
    }
}
