/*
 * Reads a task id from the job's payload and collects the distinct users linked to that task as
 * participants. For each user it runs every task center rule of that user through
 * ApplyTaskRuleToExistTasksCmd. Subclasses differ only in type and share this execute.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.cmd.task.ApplyTaskRuleToExistTasksCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;

/**
 * Files a new task for its participants: the task center rules and folders of each participant
 * are applied, so the task shows where the participant's rules put it.
 */
public class TaskRuleAnalysisJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-taskRuleAnalysis";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        // A null payload, or one without taskId, ends the job with nothing done.
        Object taskId = payload == null ? null : payload.get("taskId");
        if (taskId == null) {
            return;
        }
        // LinkedHashSet drops users with several participant links while keeping first-seen order:
        // links for users 7, 9 and 7 apply rules for 7, then 9, once each.
        Set<Long> userIds = new LinkedHashSet<>();
        for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskIdAndType(Long.valueOf(String.valueOf(taskId)), TaskEntityImpl.PARTICIPANT)) {
            userIds.add(link.getUserId());
        }
        for (Long userId : userIds) {
            applyTaskRules(commandContext, userId);
        }
    }

    /** Applies every task center rule and folder of the user to the user's tasks. */
    private static void applyTaskRules(CommandContext commandContext, Long userId) {
        // Links without a user id are skipped.
        if (userId == null) {
            return;
        }
        for (TaskCenterRuleEntity rule : commandContext.getTaskCenterRuleEntityManager().getTaskCenterRulesByUserId(userId)) {
            // One command per rule, each run directly on the caller's command context.
            new ApplyTaskRuleToExistTasksCmd(userId, rule.getId()).execute(commandContext);
        }
    }
}
