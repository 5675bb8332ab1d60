/*
 * Circulates one historic task to a list of users. execute validates in a fixed order: sender
 * default, task and user ids, task existence, each receiver, then whether the task allows
 * circulation. It returns a failure map at the first problem, before anything is written. Only
 * after all checks pass does it record an operation log, send the circulation message, add a
 * "circulated" task relation for each receiver and fire the circulate event, using the
 * deduplicated receiver list throughout.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * 传阅：sends the task to the given users to read. The result holds "issuccess" and, on failure,
 * "message". An empty sender means the request user.
 */
public class TaskCirculationCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private List<Long> userIds;
    private ILocaleString circulationMsg;
    private Long senderUserId;

    public TaskCirculationCmd(Long taskId, List<Long> userIds, ILocaleString circulationMsg, Long senderUserId) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.circulationMsg = circulationMsg;
        this.senderUserId = senderUserId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // Sets the field itself, so the checks, the log, the message and the event all use the
        // defaulted sender.
        if (WfUtils.isEmpty(senderUserId)) {
            senderUserId = Long.valueOf(RequestContext.get().getUserId());
        }
        if (WfUtils.isEmpty(taskId) || userIds == null || userIds.isEmpty()) {
            return result(false, TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        if (task == null) {
            return result(false, TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
        }
        List<Long> receivers = new ArrayList<>();
        // Any empty id, or the sender in the list, fails the whole call. Duplicates are dropped in
        // first-seen order, so [7, 8, 7] becomes [7, 8].
        for (Long userId : userIds) {
            if (WfUtils.isEmpty(userId)) {
                return result(false, TaskErrorCodeEnum.USER_IS_NULL.getDesc());
            }
            if (userId.equals(senderUserId)) {
                return result(false, TaskErrorCodeEnum.CIRCULATION_NOT_TO_OWN.getDesc());
            }
            if (!receivers.contains(userId)) {
                receivers.add(userId);
            }
        }
        // Runs the circulation check for this single task; a false result stops before any log or
        // message is written.
        if (!new AllTasksAllowCirculateCmd(Collections.singletonList(taskId)).execute(commandContext)) {
            return result(false, TaskErrorCodeEnum.TASK_ACTIVITY_NOT_COORDINATE.getDesc());
        }

        saveOperationLog(commandContext, task.getProcessInstanceId(), receivers);
        WFMessageServiceHelper.sendLinkMessageForCirculation(taskId, circulationMsg, receivers, senderUserId);
        for (Long userId : receivers) {
            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, "circulated");
        }

        // The event carries the task's bill keys plus the final receivers and sender, so event
        // handlers see the defaulted sender and no duplicate receivers.
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("taskId", taskId);
        eventMap.put("businessKey", task.getBusinessKey());
        eventMap.put("entityNumber", task.getEntityNumber());
        eventMap.put("billNo", task.getBillNo());
        eventMap.put("circulationUserIds", receivers);
        eventMap.put("circulationMsg", circulationMsg);
        eventMap.put("senderUserId", senderUserId);
        new EventTriggerCmd(TaskEventTypeEnum.TASk_CIRCULATE_EVENT.getCode(), eventMap).execute(commandContext);

        // The success text is the configured circulation name placed into the loaded template.
        return result(true, String.format(ResManager.loadKDString("%s成功。", "TaskCirculationCmd_1", "bos-wf-engine"),
                WfConfigurationUtil.getCirculationName()));
    }

    private void saveOperationLog(CommandContext commandContext, Long processInstanceId, List<Long> receivers) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setCreateDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        // Receiver ids are joined with commas, e.g. [7, 8] as "7,8".
        operationLog.setAssigneeId(WfUtils.listToString(receivers, ","));
        String names = WfUtils.getUsersName(receivers);
        // The assignee name is left unset when no names are found.
        if (WfUtils.isNotEmpty(names)) {
            operationLog.setAssignee(new LocaleString(names));
        }
        operationLog.setOwnerId(senderUserId);
        operationLog.setOwner(WfUtils.findUserName(senderUserId));
        operationLog.setProcInstId(processInstanceId);
        operationLog.setTaskId(taskId);
        operationLog.setType("circulation");
        operationLog.setNOpinion(circulationMsg);
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * Both keys are always present; on success "message" carries the success text.
     */
    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("issuccess", success);
        result.put("message", message);
        return result;
    }
}
