/*
 * Skips the current task of an execution and lets the flow continue, also handling subprocesses
 * started from call activities. The constructor fixes the execution, the task id, the user and the
 * variables, and execute branches on whether a task is found. With no task, the variables go on
 * the execution, the execution type is recorded, and the execution is resumed, reactivated or has
 * its subprocesses abandoned. With a task, subprocesses may be abandoned first, then the task is
 * skipped under a distributed lock keyed by its id. A "dynType" variable selects the abandon type
 * passed to AbandonProcessCmd and decides the cascade flag used when reactivating a suspended
 * process.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 跳过当前任务并继续流转
 */
public class SkipTaskAndContinueCmd implements Command<Void> {

    /**
     * Captured from the execution at construction; if no task has this id at execute time, the
     * first task of the execution is used instead.
     */
    private Long currentTaskId;

    private Long curUserId;

    private Map<String, Object> variables;

    private ExecutionEntity execution;

    /**
     * When true, the process is reactivated through an activation command as part of continuing;
     * it defaults to false with the three-argument constructor.
     */
    private boolean isSuspendProcess;

    private Log log = LogFactory.getLog(getClass());

    public SkipTaskAndContinueCmd(ExecutionEntity execution, Long curUserId, Map<String, Object> variables) {
        this.execution = execution;
        this.currentTaskId = execution.getCurrentTaskId();
        this.curUserId = curUserId;
        this.variables = variables;
    }

    public SkipTaskAndContinueCmd(ExecutionEntity execution, Long curUserId, Map<String, Object> variables, boolean isSuspendProcess) {
        this.execution = execution;
        this.currentTaskId = execution.getCurrentTaskId();
        this.curUserId = curUserId;
        this.variables = variables;
        this.isSuspendProcess = isSuspendProcess;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();

        //1.获取任务处理相关数据
        TaskEntity task = commandContext.getTaskEntityManager().findById(currentTaskId);
        if (task == null) {
            List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByExecutionId(execution.getId());
            if (tasks != null && tasks.size() > 0) {
                task = tasks.get(0);
            }
        }

        // variables is replaced by the result of extraCurNodeVariablesByDynType, and dynType is
        // read from the new map, so that map must not be null.
        variables = DynamicFlowUtil.extraCurNodeVariablesByDynType(execution, variables);
        Object type = variables.get("dynType");
        // cascade is false only when dynType is one of the three abortByParentProcess values; it
        // is passed to every ActivateProcessInstanceByProcessInstanceIdCmd below.
        boolean cascade = !isDynTypeFromParent(type);

        //2.无任务时流程向下流转
        if (task == null) {

            DynamicFlowUtil.removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(execution);

            execution.setVariablesLocal(variables);

            // 记录活动流程类型
            String skipReason = (String) execution.getVariable("skipReason");

            String executionType = (String) execution.getVariable("executionType");
            commandContext.getHistoryManager().recordActivityExecutionType(execution, executionType, skipReason);

            // 子流程结束，父节点是CallActivity的，处理特殊
            boolean isCallActivity = execution.getCurrentFlowElement() instanceof CallActivity;
            // A call activity whose subprocess has already ended skips the abandon logic entirely:
            // it reactivates if needed, copies the variables to the parent execution, plans the
            // next operation and returns.
            if (isCallActivity && isSubprocessFinished(commandContext)) {
                if (isSuspendProcess) {
                    new ActivateProcessInstanceCmd(execution.getProcessInstanceId()).execute(commandContext);
                }
                execution.getParent().setVariablesLocal(variables);
                taskHelper.planExecutionOperationAsync(commandContext, execution);
                return null;
            }

            // For example, a dynType of "forceAbort" gives "abortByParentProcessAbort"; any
            // unmapped or null dynType gives null, so no subprocess is abandoned.
            String callActivityDynType = getCallActivityFinishedDynType(type);

            // An execution that still owns a subprocess instance is handled as a call activity
            // even when its node is not one, including BillTask nodes.
            if (!isCallActivity || execution.getCurrentFlowElement() instanceof BillTask) {
                // 当前执行下仍有子流程实例时，按子流程节点处理
                ExecutionEntity subE = commandContext.getExecutionEntityManager().findSubProcessInstanceBySuperExecutionId(execution.getId());
                if (subE != null) {
                    isCallActivity = true;
                }
            }

            // 如果是流程附件或子流程节点，查找子Execution，更改type
            List<ExecutionEntity> childExecutions = commandContext.getExecutionEntityManager().findChildExecutionsBySuperExecId(execution.getId());
            // Abandonment needs a mapped dynType, call-activity handling and at least one child
            // execution. It passes the parent execution, so the siblings are searched under the
            // grandparent, and it returns without planning any further operation.
            if (callActivityDynType != null && isCallActivity && CollectionUtil.isNotEmpty(childExecutions)) {
                abandonCallActivity(commandContext, callActivityDynType, execution.getParent());
                return null;
            }

            // A suspended process continues through reactivation; otherwise the next operation on
            // the execution is planned asynchronously.
            if (isSuspendProcess) {
                new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade).execute(commandContext);
            } else {
                taskHelper.planExecutionOperationAsync(commandContext, execution);
            }
            return null;
        } else {
            String callActivityDynType = getCallActivityFinishedDynType(type);

            // With a task present, subprocesses are abandoned from this execution's level before
            // the lock is taken.
            if (callActivityDynType != null) {
                abandonCallActivity(commandContext, callActivityDynType, execution);
            }

            // The lock key includes the task id, so concurrent skips or completions of one task
            // are serialised; tryLock waits up to 60000 ms, 60 seconds, before failing with
            // KDBizException.
            try (final DLock lock = DLock.create(String.format("wf/taskcomplete/%s", task.getId()),
                String.format(ResManager.loadKDString("跳转[%1$s]", "SkipTaskAndContinueCmd_1", "bos-wf-engine", new Object[0]), task.getId())).fastMode()) {
                boolean lockNotNeededOrSuccess = lock.tryLock(60000L);
                if (!lockNotNeededOrSuccess) {
                    throw new KDBizException(ResManager.loadKDString("当前任务被锁定,可能正在被处理，请稍后再试!", "WorkflowServiceImpl_51", "bos-wf-engine", new Object[0]));
                }

                if (isSuspendProcess) {
                    // Reactivates and skips the task only when the task is displayed and the
                    // process has no running dead-letter job. Otherwise it sets the variables,
                    // reactivates and only records the execution type, so the task is not skipped
                    // on that path.
                    if (task.isDisplay() && !existRunningDeadLetterJob(commandContext, execution.getProcessInstanceId())) {
                        new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade).execute(commandContext);
                        task.setVariablesLocal(variables);
                        taskHelper.skipTask(task, curUserId, variables);
                    } else {
                        task.setVariablesLocal(variables);
                        new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade).execute(commandContext);
                        String skipReason = (String) variables.get("skipReason");

                        String executionType = (String) variables.get("executionType");
                        commandContext.getHistoryManager().recordActivityExecutionType(execution, executionType, skipReason);
                    }
                } else {
                    task.setVariablesLocal(variables);
                    taskHelper.skipTask(task, curUserId, variables);
                }
            }

            return null;

        }

    }

    /**
     * Finds historic process instances whose business key matches and whose super process instance
     * is this one. The answer depends only on whether the first returned record has an end time;
     * no records means false.
     */
    private boolean isSubprocessFinished(CommandContext commandContext) {
        QFilter[] filters = new QFilter[] {
            new QFilter("businessKey", "=", execution.getBusinessKey()),
            new QFilter("superProcessInstanceId", "=", execution.getProcessInstanceId())
        };
        List<HistoricProcessInstanceEntity> procInstEntities =
            commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters, "endTime", null);
        if (procInstEntities == null || procInstEntities.isEmpty()) {
            return false;
        }
        return procInstEntities.get(0).getEndTime() != null;
    }

    private boolean existRunningDeadLetterJob(CommandContext commandContext, Long processInstanceId) {
        return commandContext.getDeadLetterJobEntityManager().existRunningDeadLetterJob(processInstanceId);
    }

    /**
     * Works on the children of parentExecution's parent, which include parentExecution itself. A
     * sibling qualifies when its node is a CallActivity, using its first child's node for bill
     * executions, or when it is a bill execution on a BillTask whose first child owns a
     * subprocess. Each qualifying child's subprocess instance is then abandoned with
     * callActivityDynType.
     */
    private void abandonCallActivity(CommandContext commandContext, String callActivityDynType, ExecutionEntity parentExecution) {
        // 查询子流程实例，并执行放弃流程
        parentExecution.setVariablesLocal(variables);

        ExecutionEntity childProcInstExecution = null;

        List<ExecutionEntity> siblingExecutions = commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(parentExecution.getParentId());

        if (siblingExecutions == null || siblingExecutions.isEmpty()) {
            log.info(String.format("Execution %s has no siblings, parent %s.", this.execution.getId(), parentExecution.getParentId()));
            return;
        }

        // 流程附件节点取其子executionEntity的当前元素
        for (ExecutionEntity siblingExecution : siblingExecutions) {
            Long siblingExecutionId = siblingExecution.getId();
            FlowElement ele = siblingExecution.getCurrentFlowElement();
            if (siblingExecution.isBillExecution()) {
                List<ExecutionEntity> subExes =
                    commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(siblingExecutionId);
                if (!subExes.isEmpty()) {
                    ele = subExes.get(0).getCurrentFlowElement();
                }
            }

            boolean isBillTaskHasSubProcess = false;
            if (!(ele instanceof CallActivity)) {
                // next可能是流程附件节点，并且该路径上存在流程附件
                if (!(ele instanceof BillTask) || !siblingExecution.isBillExecution()) {
                    log.info(String.format("Execution %s current elemtn is not CallActivity!", siblingExecutionId));
                    continue;
                }

                List<ExecutionEntity> executeExes =
                    commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(siblingExecutionId);
                if (executeExes.isEmpty()) {
                    continue;
                }

                if (commandContext.getExecutionEntityManager().findSubProcessInstanceBySuperExecutionId(executeExes.get(0).getId()) == null) {
                    continue;
                }

                isBillTaskHasSubProcess = true;
            }

            List<ExecutionEntity> childExecutions = commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(siblingExecutionId);
            if (childExecutions == null || childExecutions.isEmpty()) {
                log.info(String.format("Execution %s has no children!", siblingExecutionId));
                continue;
            }
            for (ExecutionEntity childExecution : childExecutions) {
                Long childExecutionId = childExecution.getId();

                if (childExecution.getCurrentFlowElement() instanceof CallActivity || isBillTaskHasSubProcess) {
                    // Only children on paths other than parentExecution get leaveType "cancel";
                    // the path being skipped keeps its normal leave type.
                    if (!parentExecution.getId().equals(siblingExecutionId)) {
                        // 非当前路径的子流程，设置取消标记
                        childExecution.setVariableLocal("leaveType", "cancel");
                    }
                    childProcInstExecution = commandContext.getExecutionEntityManager().findSubProcessInstanceBySuperExecutionId(childExecutionId);
                    if (childProcInstExecution == null) {
                        log.info(String.format("Execution %s has no subProcess!", childExecutionId));
                        continue;
                    }

                    // A reason is built only for "billExcepAbort" and
                    // "abortByParentProcessWithdraw" when "dynName" is present, by parsing it as a
                    // JSON map. A parse failure is only logged, so the subprocess is still
                    // abandoned with a null reason.
                    ILocaleString reason = null;
                    Object type = variables.get("dynName");
                    if (("billExcepAbort".equals(callActivityDynType) || "abortByParentProcessWithdraw".equals(callActivityDynType)) && type != null) {
                        try {
                            reason = LocaleString.fromMap((Map<String, String>)SerializationUtils.fromJsonString(type.toString(), Map.class));
                        } catch (Exception e) {
                            log.error(WfUtils.getExceptionStacktrace(e));
                        }
                    }
                    new AbandonProcessCmd(childProcInstExecution.getId(), reason, callActivityDynType).execute(commandContext);

                } else {
                    log.info(String.format("Execution %s current elemtn is not CallActivity!", childExecutionId));
                    continue;
                }
            }
        }
    }

    /**
     * Maps the incoming dynType to the abandon type for subprocesses: "dynJump", "forceAbort" and
     * "billAbort" become parent-process abort types, "billExcepAbort" passes through, and anything
     * else gives null.
     */
    private String getCallActivityFinishedDynType(Object type) {
        if (type != null) {
            String dynType = type.toString();
            switch (dynType) {
                case "dynJump":
                    return "abortByParentProcessJump";
                case "forceAbort":
                    return "abortByParentProcessAbort";
                case "billAbort":
                    return "abortByParentProcessWithdraw";
                case "billExcepAbort":
                    return "billExcepAbort";
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * True only for the three abortByParentProcess strings that getCallActivityFinishedDynType
     * produces; any other value, including null, gives false.
     */
    private boolean isDynTypeFromParent(Object type) {
        if ("abortByParentProcessJump".equals(type) || "abortByParentProcessAbort".equals(type)
            || "abortByParentProcessWithdraw".equals(type)) {
            return true;
        }
        return false;
    }
}
