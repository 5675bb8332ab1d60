/*
 * Checks whether a process instance can be urged, then either reports who would be urged or sends
 * the urge. execute collects the participant users of each current task, leaving out the acting
 * user. It refuses when nobody is left, or when none of the tasks with other handlers is shown in
 * the task center. A query stops there. Any other type hands the sending to
 * TaskRemindersForBatchCmd for this one instance and folds its per-instance results into display
 * and failure text.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * 催办一个流程实例。"query" only tells who would be reminded: the handlers of its current tasks
 * other than the request user ("allUserIdList", "allUserName", "validUserName", "procInstId",
 * "displayTask", and one entry per task keyed by its id). Any other type sends the reminders and
 * returns "showMsg". A refusal is returned in "message".
 */
public class TaskRemindersCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Resource project passed to every loadKDString call in this class.
     */
    private static final String BOS_WF_ENGINE = "bos-wf-engine";

    private Long processInstanceId;
    private ILocaleString reminderMsg;
    private String type;
    /**
     * Null means the request user acts; the value is also passed unchanged to the batch command.
     */
    private Long userId;

    public TaskRemindersCmd(Long processInstanceId, ILocaleString reminderMsg, String type) {
        this.processInstanceId = processInstanceId;
        this.reminderMsg = reminderMsg;
        this.type = type;
    }

    /** Reminds on behalf of the given user instead of the request user. */
    public TaskRemindersCmd(Long processInstanceId, ILocaleString reminderMsg, String type, Long userId) {
        this(processInstanceId, reminderMsg, type);
        this.userId = userId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> result = new HashMap<>();
        // A missing id, or an instance the execution manager cannot find, returns only the
        // PROCESS_NOT_EXTIS text before any task is read.
        if (WfUtils.isEmpty(processInstanceId)
                || commandContext.getExecutionEntityManager().findById(processInstanceId) == null) {
            result.put("message", TaskErrorCodeEnum.PROCESS_NOT_EXTIS.getDesc());
            return result;
        }
        Long currentUserId = userId != null ? userId : Long.valueOf(RequestContext.get().getUserId());
        // The linked set drops a user who handles several tasks while keeping first-seen order,
        // and that order becomes the order of allUserIdList.
        Set<Long> allUserIds = new LinkedHashSet<>();
        boolean displayTask = false;
        // Set when the acting user takes part in any task; it only chooses the refusal text when
        // nobody else is found.
        boolean selfOnly = false;
        for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId)) {
            List<Long> userIds = new ArrayList<>();
            for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                    .findIdentityLinkByTaskIdAndType(task.getId(), "participant")) {
                // The acting user is never listed, empty user ids are skipped, and a user linked
                // twice to one task counts once. Example: task A has participants me and 5, and
                // task B has 5 and 7. A lists [5], B lists [5, 7], and allUserIds ends as {5, 7}.
                if (currentUserId.equals(link.getUserId())) {
                    selfOnly = true;
                } else if (WfUtils.isNotEmpty(link.getUserId()) && !userIds.contains(link.getUserId())) {
                    userIds.add(link.getUserId());
                }
            }
            // A task with no participant other than the acting user adds no entry and does not
            // count toward displayTask.
            if (userIds.isEmpty()) {
                continue;
            }
            // One displayed task among those with other handlers is enough to allow the urge.
            displayTask = displayTask || task.isDisplay();
            allUserIds.addAll(userIds);
            Map<String, Object> taskInfo = new HashMap<>();
            taskInfo.put("returnDataUserId", WfUtils.listToString(userIds, ","));
            taskInfo.put("returnDataUserName", WfUtils.getUsersName(userIds));
            result.put(String.valueOf(task.getId()), taskInfo);
        }
        if (allUserIds.isEmpty()) {
            result.clear();
            String message = selfOnly
                    ? ResManager.loadKDString("当前任务处理人是自己，不能进行%s。", "TaskRemindersCmd_2", BOS_WF_ENGINE)
                    : ResManager.loadKDString("无处理人，不能进行%s。", "TaskRemindersCmd_1", BOS_WF_ENGINE);
            result.put("message", String.format(message, WfConfigurationUtil.getUrgeName()));
            return result;
        }
        if (!displayTask) {
            // Drops the per-task entries gathered above, so the caller sees only the refusal.
            result.clear();
            result.put("message", String.format(ResManager.loadKDString("该任务在任务中心不显示，不能进行%s。请联系管理员处理。",
                    "TaskRemindersCmd_6", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName()));
            return result;
        }
        if ("query".equals(type)) {
            List<Long> userIdList = new ArrayList<>(allUserIds);
            String userNames = WfUtils.getUsersName(userIdList);
            result.put("allUserIdList", userIdList);
            result.put("allUserName", userNames);
            // Both name keys carry the same text.
            result.put("validUserName", userNames);
            result.put("procInstId", processInstanceId);
            result.put("displayTask", displayTask);
            return result;
        }
        // The per-task entries serve only the query view; the send result replaces them.
        result.clear();
        // Sends for this single instance on behalf of userId, which may be null.
        BatchOperateResult batchResult = new TaskRemindersForBatchCmd(new Long[] { processInstanceId }, reminderMsg, userId)
                .execute(commandContext);
        // A validation failure stops here and is placed under both keys.
        if (WfUtils.isNotEmpty(batchResult.getValidateMsg())) {
            result.put("message", batchResult.getValidateMsg());
            result.put("showMsg", batchResult.getValidateMsg());
            return result;
        }
        StringBuilder showMsg = new StringBuilder();
        StringBuilder failMsg = new StringBuilder();
        // Every outcome, success or not, goes into showMsg, one per line; failures also go into
        // failMsg.
        for (OperateResult operateResult : batchResult.getOperateResults()) {
            showMsg.append(operateResult.getOperateMsg()).append("\r\n");
            if (!"success".equals(operateResult.getOperateStatus())) {
                failMsg.append(operateResult.getOperateMsg()).append("\r\n");
            }
        }
        result.put("showMsg", showMsg.toString().trim());
        // message is set only when nothing succeeded and some failure text exists. Example: one
        // success and one failure give a two-line showMsg and no message.
        if (batchResult.getSucessCount() == 0 && failMsg.length() > 0) {
            result.put("message", failMsg.toString().trim());
        }
        return result;
    }

    private Long taskId;

}
