/*
 * Parses the transferIds string into a set of user ids, then scans the task's coordinate links
 * once. For each link that matches, or for every link with deleteAll, it deletes the runtime link,
 * the matching history links and the task relations, in that order. The coordinators touched are
 * gathered without duplicates, so their to-dos are removed in one message-service call at the end.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;

/**
 * Before a task goes to other users, the coordinate requests on it that are still open are
 * dropped: every one of them when the whole participant set is replaced (deleteAll), else the
 * ones addressed to the users the task goes to, who handle it from now on. Dropping one removes
 * its link, its history link, its task relation and the coordinator's to-do.
 */
public class TaskTransferDealWithCoordinateCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = -3321480967317584214L;

    private static final String COORDINATE = "coordinate";

    private Long taskId;

    private String transferIds;

    private boolean deleteAll;

    /**
     * The two-argument form never deletes all: only links addressed to the listed users go.
     */
    public TaskTransferDealWithCoordinateCmd(Long taskId, String transferIds) {
        this(taskId, transferIds, false);
    }

    public TaskTransferDealWithCoordinateCmd(Long taskId, String transferIds, boolean deleteAll) {
        this.taskId = taskId;
        this.transferIds = transferIds;
        this.deleteAll = deleteAll;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (taskId == null) {
            return null;
        }
        Set<Long> targets = new HashSet<>();
        // Comma-separated ids; blank parts and surrounding spaces are skipped, so "1, ,2" yields
        // {1, 2}. A part that is not a number makes Long.valueOf throw before any deletion.
        if (WfUtils.isNotEmpty(transferIds)) {
            for (String id : transferIds.split(",")) {
                if (!id.trim().isEmpty()) {
                    targets.add(Long.valueOf(id.trim()));
                }
            }
        }
        IdentityLinkEntityManager linkManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> links = linkManager.findIdentityLinkByTaskIdAndType(taskId, COORDINATE);
        // No links found means nothing to drop and no to-do call.
        if (links == null) {
            return null;
        }
        List<Long> coordinators = new ArrayList<>();
        for (IdentityLinkEntity link : links) {
            Long userId = link.getUserId();
            // With deleteAll false and an empty or null transferIds, the target set is empty and
            // every link is skipped, so the command changes nothing.
            if (!deleteAll && !targets.contains(userId)) {
                continue;
            }
            linkManager.delete(link);
            // History links are removed by a filter on task, type and user rather than by entity,
            // so all history coordinate rows of that user on this task go together.
            commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[] {
                new QFilter("taskId", "=", taskId), new QFilter("type", "=", COORDINATE), new QFilter("userId", "=", userId)});
            commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, COORDINATE,
                    String.valueOf(userId));
            // A user can hold several coordinate links; the list keeps each id once, so the to-do
            // call gets no duplicates.
            if (!coordinators.contains(userId)) {
                coordinators.add(userId);
            }
        }
        // Skipped when no link was dropped, so no message call is made.
        if (!coordinators.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, coordinators);
        }
        return null;
    }
}
