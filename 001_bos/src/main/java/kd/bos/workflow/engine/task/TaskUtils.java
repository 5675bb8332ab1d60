package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;

/**
 * Task helpers of the task center: whether a task is suspended, and the relations that file a task
 * under a user's views (delegated, passed, coordinated, folders, priorities).
 */
public class TaskUtils {

    private TaskUtils() {
    }

    public static boolean isTaskSuspended(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("wf_task", "suspensionstate",
                new QFilter[] {new QFilter("id", "=", taskId)});
        return task != null
                && ManagementConstants.SUSPENDED.getStateCode().equalsIgnoreCase(task.getString("suspensionstate"));
    }

    public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String type) {
        insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, type, null);
    }

    /**
     * Files the task under the user's view of the type; the subject defaults to the task's.
     */
    public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String type, ILocaleString currentSubject) {
        RuleTaskRelationEntityManager manager = commandContext.getRuleTaskRelationEntityManager();
        RuleTaskRelationEntity relation = manager.create();
        relation.setTaskid(taskId);
        relation.setUserid(userId);
        relation.setRuletype(type);
        relation.setCurrentSubject(currentSubject);
        manager.insert(relation);
    }

    public static void deleteRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String type) {
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, type,
                String.valueOf(userId));
    }

    /**
     * The users who take part in the task, from the task's own participant links, each once.
     */
    public static List<Long> getParticipantIdsByTaskIdWithoutYzj(Long taskId) {
        List<Long> userIds = new ArrayList<>();
        List<IdentityLinkEntity> links = Context.getCommandContext().getIdentityLinkEntityManager()
                .findIdentityLinkByTaskIdAndType(taskId, "participant");
        for (IdentityLinkEntity link : links) {
            if (link.getUserId() != null && !userIds.contains(link.getUserId())) {
                userIds.add(link.getUserId());
            }
        }
        return userIds;
    }
}
