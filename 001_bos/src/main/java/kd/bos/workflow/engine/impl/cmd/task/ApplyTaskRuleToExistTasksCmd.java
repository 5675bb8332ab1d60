/*
 * Loads the rule, then walks the user's participant identity links and loads each distinct task
 * once. A task is filed when it exists, has no relation yet for this rule type, task, user and
 * rule, and ConditionUtil finds the rule's expression true for it. The new relation copies the
 * rule type, the task's process instance and the link's current subject. Missing ids, a missing
 * rule or an empty expression return 0 without reading any link.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Applies one task-center rule (or folder, a rule of type folder) of the user to the tasks the user
 * already takes part in: every task whose values meet the rule's expression gets a rule-task
 * relation, unless it has one for this rule already. Returns how many tasks were filed.
 */
public class ApplyTaskRuleToExistTasksCmd implements Command<Integer> {

    private final Long userId;
    private final Long ruleId;

    public ApplyTaskRuleToExistTasksCmd(Long userId, Long ruleId) {
        this.userId = userId;
        this.ruleId = ruleId;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        // Either id being empty means there is nothing to match, so no query is made.
        if (WfUtils.isEmpty(userId) || WfUtils.isEmpty(ruleId)) {
            return 0;
        }
        TaskCenterRuleEntity rule = commandContext.getTaskCenterRuleEntityManager().findById(ruleId);
        if (rule == null || WfUtils.isEmpty(rule.getExpression())) {
            return 0;
        }
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager().findByQueryFilters(
                new QFilter[] {new QFilter("userid", "=", userId), new QFilter("type", "=", "participant")});
        RuleTaskRelationEntityManager relationManager = commandContext.getRuleTaskRelationEntityManager();
        Set<Long> seen = new HashSet<>();
        int filed = 0;
        for (IdentityLinkEntity link : links) {
            Long taskId = link.getTaskId();
            // The user may have several participant links on one task; the set lets each task be
            // checked and filed only once, and links without a task are skipped.
            if (taskId == null || !seen.add(taskId)) {
                continue;
            }
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            // An existing relation for the same rule type, task, user and rule means the task is
            // already filed, which keeps a rerun from adding duplicates.
            if (task == null || !relationManager.getRelationEntityByParams(rule.getType(), taskId, null, userId, ruleId)
                    .isEmpty()) {
                continue;
            }
            // The condition instance key is built from task and user; for example task 12 and user
            // 7 give the base "12_7" with the "taskRule" kind.
            String key = ConditionUtil.getConInstKey(taskId + "_" + userId, "taskRule");
            if (ConditionUtil.hasTrueCondition(rule.getExpression(), task, key)) {
                RuleTaskRelationEntity relation = relationManager.create();
                relation.setTaskid(taskId);
                relation.setUserid(userId);
                relation.setRuleid(ruleId);
                relation.setRuletype(rule.getType());
                relation.setProcinstId(task.getProcessInstanceId());
                relation.setCurrentSubject(link.getCurrentSubject());
                relationManager.insert(relation);
                filed++;
            }
        }
        // Counts only newly inserted relations; for example links to tasks 12, 12 and 15, where 15
        // already has a relation, give at most 1.
        return filed;
    }
}
