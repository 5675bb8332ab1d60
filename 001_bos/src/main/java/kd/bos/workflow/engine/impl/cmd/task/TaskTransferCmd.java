/*
 * Checks the input for a single-task transfer, hands the transfer to TasksTransferCmd with a
 * one-element list, and turns its summary map into exceptions. The checks run in a fixed order:
 * both ids present, task exists, then (only with checkOwner) a participant link for ownerId. Each
 * check fails before the transfer starts. After a successful transfer, a "priority" entry in
 * dynInfo is recorded for the transferee. The command returns nothing on success, so every failure
 * the caller can see is a KDBizException.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * 转交一条任务：the transfer itself is the batch transfer run on this one task; a failure is thrown
 * instead of being counted. With checkOwner the owner must be a participant of the task.
 */
public class TaskTransferCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long transfererId;
    private ILocaleString transferOpinion;
    private Boolean transferSubscribe;
    private Long ownerId;
    private boolean checkOwner;
    /**
     * Transient, so this map is not carried when the command is serialized; it only feeds the
     * priority step after the transfer.
     */
    private transient Map<String, Object> dynInfo;

    public TaskTransferCmd(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
            Long ownerId, boolean checkOwner, Map<String, Object> dynInfo) {
        this.taskId = taskId;
        this.transfererId = transfererId;
        this.transferOpinion = transferOpinion;
        this.transferSubscribe = transferSubscribe;
        this.ownerId = ownerId;
        this.checkOwner = checkOwner;
        this.dynInfo = dynInfo;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Both ids must be set before any lookup; an empty id stops the command with the
        // parameter-check error.
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(transfererId)) {
            throw new KDBizException(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        if (commandContext.getTaskEntityManager().findById(taskId) == null) {
            throw new KDBizException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
        }
        // The owner check asks only for a participant link of ownerId on this task; without one
        // the no-permission error is thrown and nothing has been transferred yet.
        if (checkOwner) {
            List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                    .findIdentityLinkByTaskUserAndType(taskId, ownerId, "participant");
            if (links == null || links.isEmpty()) {
                throw new KDBizException(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
            }
        }
        // The batch command does the transfer; wrapping the id in a one-element list makes its
        // summary map describe only this task.
        Map<String, String> result = new TasksTransferCmd(Collections.singletonList(taskId), transfererId,
                transferOpinion, transferSubscribe, ownerId).execute(commandContext);
        // No result: the same task is being transferred by another request right now.
        if (result == null) {
            throw new KDBizException(ResManager.loadKDString("当前任务正在被处理，请稍后再试。", "TaskTransferCmd_1",
                    "bos-wf-engine"));
        }
        // Any text under "details" is the batch's failure message for this task and is rethrown
        // unchanged.
        if (WfUtils.isNotEmpty(result.get("details"))) {
            throw new KDBizException(result.get("details"));
        }
        // A task level given with the transfer files the task under that level for the transferee.
        if (WfUtils.isNotEmptyForMap(dynInfo) && WfUtils.isNotEmptyString(dynInfo.get("priority"))) {
            // Reached only after the transfer succeeded, so a failed transfer leaves no task-level
            // relation behind; the priority value is passed in its string form.
            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId,
                    dynInfo.get("priority").toString());
        }
        return null;
    }
}
