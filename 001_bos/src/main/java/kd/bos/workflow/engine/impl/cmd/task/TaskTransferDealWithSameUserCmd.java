/*
 * Each distinct, non-empty user id in userIds is handled in the list's order. First its runtime
 * participant links are fetched and, if there is more than one, all but a chosen one are deleted.
 * The same is then done for its history participant links. The choice on each side rests on
 * isTransferred and is made independently of the other side, so the two sides can keep links from
 * different owners when their orders differ.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;

/**
 * After a transfer a user the task went to may hold two participant links on it: the one moved
 * over by the transfer and the one held before. One link per user stays: the transferred one,
 * which carries the owner it came from, else the first; the same holds for the history links.
 */
public class TaskTransferDealWithSameUserCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 4127716285315270346L;

    private static final String PARTICIPANT = "participant";

    private Long taskId;

    private List<Long> userIds;

    public TaskTransferDealWithSameUserCmd(Long taskId, List<Long> userIds) {
        this.taskId = taskId;
        this.userIds = userIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null task or user list leaves nothing to check.
        if (taskId == null || userIds == null) {
            return null;
        }
        IdentityLinkEntityManager linkManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager historicLinkManager = commandContext.getHistoricIdentityLinkEntityManager();
        // The LinkedHashSet drops repeated ids but keeps their order, so a user listed twice is
        // processed once.
        for (Long userId : new LinkedHashSet<>(userIds)) {
            // Null and 0 are skipped because they name no user.
            if (userId == null || userId == 0L) {
                continue;
            }
            List<IdentityLinkEntity> links = linkManager.findIdentityLinkByTaskUserAndType(taskId, userId, PARTICIPANT);
            // A single link, or none, needs no choice.
            if (links != null && links.size() > 1) {
                // The first link is the fallback when none carries an owner. For example, links
                // with owners [0, 42, 7] keep the one with owner 42, the first with a set owner,
                // and the other two are deleted.
                IdentityLinkEntity kept = links.get(0);
                for (IdentityLinkEntity link : links) {
                    if (isTransferred(link.getOwnerId())) {
                        kept = link;
                        break;
                    }
                }
                for (IdentityLinkEntity link : links) {
                    // Compared by identity, so exactly the chosen object survives even if two
                    // links are equal by value.
                    if (link != kept) {
                        linkManager.delete(link);
                    }
                }
            }
            // History is deduplicated separately; this step runs even when the runtime side had
            // only one link.
            List<HistoricIdentityLinkEntity> historicLinks = historicLinkManager
                    .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, userId, PARTICIPANT);
            if (historicLinks != null && historicLinks.size() > 1) {
                HistoricIdentityLinkEntity kept = historicLinks.get(0);
                for (HistoricIdentityLinkEntity link : historicLinks) {
                    if (isTransferred(link.getOwnerId())) {
                        kept = link;
                        break;
                    }
                }
                for (HistoricIdentityLinkEntity link : historicLinks) {
                    if (link != kept) {
                        historicLinkManager.delete(link);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A set, non-zero owner id marks the link moved over by a transfer; null and 0 mean no owner.
     */
    private static boolean isTransferred(Long ownerId) {
        return ownerId != null && ownerId != 0L;
    }
}
