/*
 * Holds the shared steps of a batch completion for subclasses to call in order. getUserId comes
 * first, then checkTasks sets a distributed-cache mark per task, and getTaskEntityList and
 * setTaskComplate read and check the tasks. getResultOfTaskComplate builds the JSON answer,
 * handleTaskWhenCompensation completes the tasks later, and removeTaskCacheSign clears the marks.
 * The marks live in the "workflow" distributed sessionless cache, keyed by task id under a sign
 * type that defaults to wf_batchcompletetask, and they expire after ten minutes on their own. The
 * helpers keep no state between calls, so the order is up to the caller.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BatchRejectModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * The steps of completing several tasks at once: the tasks are marked as being handled, read,
 * checked and handed back for the quick completion; the engine completes each of them later in a
 * compensation run.
 */
public abstract class BatchComplateMCTasks {

    /**
     * Cache type used for the marks when a caller passes an empty sign type.
     */
    private static final String SIGN_TYPE = "wf_batchcompletetask";

    /**
     * 600 seconds, that is ten minutes: a mark that is never removed expires after this.
     */
    private static final int SIGN_TIMEOUT_SECONDS = 600;

    /**
     * The given user; the request user when none is given.
     */
    protected Long getUserId(Long userId) {
        // Both null and 0 mean no user was given.
        if (userId != null && userId != 0L) {
            return userId;
        }
        return Long.valueOf(RequestContext.get().getUserId());
    }

    /**
     * Marks the tasks as being handled; false, with no mark set, when no task is given or one of
     * them is already being handled.
     */
    protected boolean checkTasks(Long[] taskIds, String signType) {
        if (taskIds == null || taskIds.length == 0) {
            return false;
        }
        DistributeSessionlessCache cache = getSignCache();
        String type = getSignType(signType);
        // Every task is checked before any mark is set, so a refused batch leaves no marks of its
        // own behind.
        for (Long taskId : taskIds) {
            if (cache.get(type, String.valueOf(taskId)) != null) {
                return false;
            }
        }
        for (Long taskId : taskIds) {
            // Each mark is set with the timeout, so marks from a run that never reaches
            // removeTaskCacheSign clear by themselves.
            cache.put(type, String.valueOf(taskId), Boolean.TRUE.toString(), SIGN_TIMEOUT_SECONDS);
        }
        return true;
    }

    protected void removeTaskCacheSign(Long[] taskIds, String signType) {
        if (taskIds == null) {
            return;
        }
        // Uses the same cache and default type as checkTasks, so the marks it set are the ones
        // removed; a null array removes nothing.
        DistributeSessionlessCache cache = getSignCache();
        String type = getSignType(signType);
        for (Long taskId : taskIds) {
            cache.remove(type, String.valueOf(taskId));
        }
    }

    /**
     * The tasks with the ids that still exist, of the given source when one is given. A task the
     * engine has completed is gone, so a compensation run reads only the tasks still to complete.
     */
    protected List<TaskEntity> getTaskEntityList(CommandContext commandContext, boolean compensation, String source,
            Long[] taskIds) {
        if (taskIds == null || taskIds.length == 0) {
            return new ArrayList<>();
        }
        // One query covers all ids; a task id with no row simply yields no entity, so the list can
        // be shorter than the array.
        QFilter filter = new QFilter("id", "in", taskIds);
        if (WfUtils.isNotEmpty(source)) {
            filter.and("source", "=", source);
        }
        return commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] {filter});
    }

    /**
     * The variables to complete the tasks with; the opinion, when given, as the audit message.
     */
    protected Map<String, Object> getVariables(CommandContext commandContext, Map<String, Object> variables,
            ILocaleString opinion, Long userId) {
        // The given map itself is filled and returned, not a copy, so the caller's map gains the
        // audit message.
        Map<String, Object> result = variables == null ? new HashMap<>() : variables;
        if (opinion != null) {
            result.put("auditMessage", opinion);
        }
        return result;
    }

    /**
     * Checks each task (its state and, when verify is set, its validation operation). The result
     * holds "successCount", "failedCount", the passed tasks ("taskEntityList") and the notices of
     * the failed ones ("handleTaskNotice"); failed bill numbers and passed ids are added to the
     * given holders.
     */
    protected Map<String, Object> setTaskComplate(CommandContext commandContext, List<TaskEntity> tasks, boolean verify,
            Map<String, Object> variables, StringBuilder failedBillnos, JSONArray successIds) {
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        // Only passed tasks go in here; failed ones leave just their bill number and notice.
        List<TaskEntity> taskEntityList = new ArrayList<>(tasks.size());
        StringBuilder handleTaskNotice = new StringBuilder();
        int successCount = 0;
        int failedCount = 0;
        for (TaskEntity task : tasks) {
            try {
                if (verify) {
                    // With verify, a task the helper rejects counts as failed without an
                    // exception, and its notice is built from the resource text with the bill
                    // number.
                    if (!taskHelper.isValidate(task, variables)) {
                        failedCount++;
                        failedBillnos.append(task.getBillNo()).append(' ');
                        handleTaskNotice.append(String.format(ResManager.loadKDString("任务[%s]校验不通过。",
                                "BatchComplateMCTasks_1", "bos-wf-engine"), task.getBillNo()));
                        continue;
                    }
                } else {
                    // Without verify only the task's state is checked; an exception from it is
                    // counted as a failure by the catch below.
                    TaskHelper.validateTaskStatus(task.getBillNo(), task.getSuspensionState(), String.valueOf(task.isActive()));
                }
                taskEntityList.add(task);
                successIds.add(task.getId());
                successCount++;
            } catch (Exception e) {
                failedCount++;
                failedBillnos.append(task.getBillNo()).append(' ');
                handleTaskNotice.append(e.getMessage());
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("successCount", successCount);
        result.put("failedCount", failedCount);
        result.put("handleTaskNotice", handleTaskNotice);
        result.put("taskEntityList", taskEntityList);
        return result;
    }

    /**
     * Completes the tasks in the engine; their to-dos were dealt with by the quick completion. Each
     * decision is written as the user's comment first (a batch agree, which names none, takes the
     * node's batch-agree decision, else its first agreeing one; on a user task its first decision;
     * a batch reject the node's batch-reject decision and node).
     * The engine's own tasks (source "wf") go on with their executions, other tasks are closed.
     */
    protected void handleTaskWhenCompensation(CommandContext commandContext, List<TaskEntity> tasks,
            Map<String, Object> variables, Long userId) {
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        for (TaskEntity task : tasks) {
            // A fresh copy per task, so a decision or node set for one task never carries over to
            // the next, and the caller's map stays unchanged.
            Map<String, Object> taskVariables = variables == null ? new HashMap<>() : new HashMap<>(variables);
            // Tells the completion that it runs as the compensation step.
            taskVariables.put("taskCompensation", Boolean.TRUE);
            FlowElement node = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                    task.getProcessInstanceId(), task.getTaskDefinitionKey());
            // A decision is chosen only when none was given and the node is a user task; a given
            // auditNumber is used for every task as it is.
            if (taskVariables.get("auditNumber") == null && node instanceof UserTask) {
                if (taskVariables.get("batchOpType") == null) {
                    // no operation log was saved beforehand for it (addOperationLogForTasks): the comment writes it
                    taskVariables.remove("savedLogMark");
                }
                BatchRejectModel batchReject = node instanceof AuditTask ? ((AuditTask) node).getBatchReject() : null;
                if ("reject".equals(taskVariables.get("batchOpType")) && batchReject != null && batchReject.isBatchReject()) {
                    // a batch reject goes as a reject by hand: the node's batch-reject decision to its batch-reject node
                    taskVariables.put("auditNumber", batchReject.getBatchRejectDec());
                    taskVariables.put("nextNodeId", batchReject.getBatchRejectNode());
                    taskVariables.put("dynType", "dynReject");
                } else if (node instanceof AuditTask) {
                    BatchApproveModel batchApprove = ((AuditTask) node).getBatchApprove();
                    // For example, a node whose batch approve is on uses its batch-agree decision;
                    // otherwise BpmnModelUtil picks the first agreeing decision.
                    taskVariables.put("auditNumber", batchApprove != null && batchApprove.isBatchApprove()
                            ? batchApprove.getBatchApproveDec() : BpmnModelUtil.getFirstApproveOptNum((AuditTask) node));
                } else if (!node.getDecisionOptions().isEmpty()) {
                    // a user task (such as a submit node) agrees by its first decision, as its precomputation takes it
                    taskVariables.put("auditNumber", node.getDecisionOptions().get(0).getNumber());
                }
            }
            // The comment is written before the completion and carries the chosen decision.
            taskHelper.addComment(task.getId(), task.getProcessInstanceId(), userId, null, taskVariables);
            // The source is compared ignoring case.
            if ("wf".equalsIgnoreCase(task.getSource())) {
                taskHelper.CompleteTask(task, userId, taskVariables, true);
            } else {
                taskHelper.completeCustomTask(task, userId, taskVariables);
            }
        }
    }

    /**
     * The result as JSON: whether no task failed ("success"), the counts of completed, failed and no
     * longer open tasks (taskBalance), the completed ids, the failed bill numbers and a message.
     */
    protected String getResultOfTaskComplate(int taskBalance, int failedCount, int successCount, JSONArray successIds,
            StringBuilder failedBillnos, List<TaskEntity> tasks) {
        JSONObject result = new JSONObject();
        // Success only when no task failed, even if none succeeded.
        result.put("success", failedCount == 0);
        result.put("successCount", successCount);
        result.put("failedCount", failedCount);
        result.put("handledCount", taskBalance);
        result.put("successIds", successIds);
        result.put("failedBillnos", failedBillnos.toString().trim());
        // For example, 3 completed, 1 failed and 2 already handled fill the three counts in that
        // order.
        String message = String.format(ResManager.loadKDString("成功处理%1$s个任务，失败%2$s个，已被处理%3$s个。",
                "BatchComplateMCTasks_2", "bos-wf-engine"), successCount, failedCount, taskBalance);
        // Each failed bill number was added with a trailing space, so the list is trimmed here.
        if (failedBillnos.length() > 0) {
            message += String.format(ResManager.loadKDString("失败的单据：%s",
                    "BatchComplateMCTasks_3", "bos-wf-engine"), failedBillnos.toString().trim());
        }
        result.put("message", message);
        return result.toJSONString();
    }

    private static DistributeSessionlessCache getSignCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow");
    }

    private static String getSignType(String signType) {
        return WfUtils.isEmpty(signType) ? SIGN_TYPE : signType;
    }
}
