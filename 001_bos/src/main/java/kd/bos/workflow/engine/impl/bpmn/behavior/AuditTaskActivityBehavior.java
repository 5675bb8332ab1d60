package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BatchRejectModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * An approval node: a task for its approvers, left when they decide. Before the new task is announced the
 * node's own settings act on it, in the order the precomputation predicts them: the starter among its
 * participants approves it with the node's default decision (the process's autoAuditWhenSamePerson), the
 * node's auto-approval approves it when its condition holds, a single participant who approved before
 * approves or skips it (the node's repeat approver setting); a task left to its participants gets the
 * node's audit points.
 */
public class AuditTaskActivityBehavior extends UserTaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    public AuditTaskActivityBehavior(AuditTask auditTask) {
        super(auditTask);
    }

    /**
     * The task carries the node's batch agree and batch reject switches ("1-0": agree on, reject off), each on only
     * where its condition, if any, holds on the bill.
     */
    @Override
    public TaskEntity buildTaskEntity(DelegateExecution execution) {
        TaskEntity task = super.buildTaskEntity(execution);
        BatchApproveModel batchApprove = ((AuditTask) userTask).getBatchApprove();
        BatchRejectModel batchReject = ((AuditTask) userTask).getBatchReject();
        // Each half needs its model, its switch and a true condition. The condition instance key
        // is built from the node number and the switch name. Example: agree off and reject on with
        // a true condition gives "0-1"; two null models give "0-0".
        task.setBatchOp((batchApprove != null && batchApprove.isBatchApprove() && ConditionUtil.hasTrueCondition(
                batchApprove.getBatchApproveCond(), execution, ConditionUtil.getConInstKey(userTask.getNumber(), "batchApprove")) ? "1-" : "0-")
                + (batchReject != null && batchReject.isBatchReject() && ConditionUtil.hasTrueCondition(
                batchReject.getBatchRejectCond(), execution, ConditionUtil.getConInstKey(userTask.getNumber(), "batchReject")) ? "1" : "0"));
        return task;
    }

    @Override
    protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
        AuditTask auditTask = (AuditTask) userTask;
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        TaskEntity task = executionEntity.getCurrentTask();
        TaskHelper taskHelper = commandContext.getTaskHelper();
        // Checked first, so a starter who is also an approver gets the default decision even when
        // the node's auto-approval condition also holds.
        if (taskHelper.isStarterSameAsAuditor(task)) {
            DecisionOption defaultDecision = WfUtils.getDefaultDecision(auditTask);
            taskHelper.doAutoAudit(executionEntity, defaultDecision, task.getStarterId(), null);
            return defaultDecision == null;
        }
        AutoAudit autoAudit = auditTask.getAutoAudit();
        if (autoAudit != null && autoAudit.isAutoAuditWhenMatch()
                && ConditionUtil.hasTrueCondition(autoAudit.getAutoAuditCondition(), execution,
                        ConditionUtil.getConInstKey(auditTask.getNumber(), "autoAudit"))) {
            // The decision is looked up among the node's options by the auto-approval's configured
            // decision.
            taskHelper.doAutoAudit(executionEntity, autoAudit,
                    WfUtils.getDecisionOption(auditTask, autoAudit.getAutoDecisionWhenMatch()), null);
            return false;
        }
        List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
        // The repeat-approver rule applies only to a task with exactly one participant; with
        // several, or none, it is skipped.
        if (identityLinks.size() == 1) {
            taskHelper.autoTransferRepeaterApproval(commandContext, task.getId(), identityLinks.get(0).getUserId());
            if (task.isDeleted()) {
                return false;
            }
        }
        // Reached only when every automatic path left the task open.
        TaskBehaviorUtil.calculateAuditPoint(execution, auditTask);
        return true;
    }
}
