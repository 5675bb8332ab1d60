package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;

/**
 * Records what was done to tasks and processes in the operation log.
 */
public class WfOperationLogUtil {

    private WfOperationLogUtil() {
    }

    public static void recordOperationLog(CommandContext commandContext, OperationLogEntity operationLog) {
        commandContext.getOperationLogEntityManager().insert(operationLog);
    }

    /**
     * Records a task handling in the operation log; a given comment id and result number are kept
     * with it.
     */
    public static void recordOperationLogFromTaskHandle(CommandContext commandContext, TaskHandleLogEntity taskHandleLog,
            Long commentId, String resultNumber) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setType(taskHandleLog.getType());
        operationLog.setTaskId(taskHandleLog.getTaskId());
        operationLog.setProcInstId(taskHandleLog.getProcessInstanceId());
        operationLog.setProcDefId(taskHandleLog.getProcessDefinitionId());
        operationLog.setActivityId(taskHandleLog.getActivityId());
        operationLog.setActivityName(taskHandleLog.getActivityName());
        operationLog.setBusinessKey(taskHandleLog.getBusinessKey());
        operationLog.setBillNo(taskHandleLog.getBillNo());
        operationLog.setOwnerId(taskHandleLog.getOwnerId());
        operationLog.setOwner(taskHandleLog.getOwner());
        if (taskHandleLog.getAssigneeid() != null) {
            operationLog.setAssigneeId(String.valueOf(taskHandleLog.getAssigneeid()));
        }
        operationLog.setAssignee(taskHandleLog.getAssignee());
        operationLog.setNote(taskHandleLog.getNote());
        operationLog.setOpinion(taskHandleLog.getOpinion());
        operationLog.setTerminalWay(taskHandleLog.getTerminalWay());
        operationLog.setCommentId(commentId);
        operationLog.setResultNumber(resultNumber);
        operationLog.setCreateDate(taskHandleLog.getCreateDate());
        operationLog.setModifyDate(taskHandleLog.getModifyDate());
        recordOperationLog(commandContext, operationLog);
    }
}
