package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.impl.cmd.execution.RemoveJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetDynParticipantVariCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculateForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateReplyCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRejectToInnerNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateBillAndCompleteCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateBillAndCompleteForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateTrdCommentCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateTrdRelatedProcComment;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTransferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetEntityNumbersCmd;
import kd.bos.workflow.engine.impl.cmd.task.updateTaskInfoAndParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.task.upgrade.UpgradeWithdrawTaskCmd;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import java.util.List;
import java.util.Map;

public class TaskServiceImpl extends ServiceImpl implements TaskService {
    public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public TaskEntity getTask(Long taskId) {
        return commandExecutor.execute(commandContext -> commandContext.getTaskEntityManager().findById(taskId));
    }

    @Override
    public HistoricTaskInstanceEntity getHistoricTask(Long taskId) {
        return commandExecutor.execute(
                commandContext -> commandContext.getHistoricTaskInstanceEntityManager().findById(taskId));
    }

    @Override
    public void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables, boolean isSuspendProcess) {
        commandExecutor.execute(new SkipTaskAndContinueCmd(execution, curUserId, variables, isSuspendProcess));
    }

    @Override
    public void withdrawProcess(String businessKey, String operationName) {
        commandExecutor.execute(new UpgradeWithdrawTaskCmd(businessKey, operationName));
    }

    @Override
    public void withdrawTask(Long taskId, Long executionId) {
        commandExecutor.execute(new UpgradeWithdrawTaskCmd(executionId, taskId));
    }

    @Override
    public void withdrawTask(Long taskId, Long executionId, Long userId) {
        commandExecutor.execute(new UpgradeWithdrawTaskCmd(executionId, taskId, userId));
    }

    @Override
    public Map<String, Object> withdrawTansferTask(Long taskId, Long ownerId) {
        return commandExecutor.execute(new WithdrawTransferTaskCmd(taskId, ownerId));
    }

    @Override
    public void updateTaskInfoAndParticipant(TaskInfo taskinfo, List<Long> userIds) {
        commandExecutor.execute(new updateTaskInfoAndParticipantCmd(taskinfo, userIds));
    }

    @Override
    public void updateTrdRelatedProcComment(String relationValue, Comment comment) {
        commandExecutor.execute(new UpdateTrdRelatedProcComment(relationValue, comment));
    }

    @Override
    public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
        commandExecutor.execute(new UpdateTrdCommentCmd(thirdCommentInfo));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecordForApi(Long processInstanceId, String businessKey) {
        return commandExecutor.execute(
                new ApprovalRecordCmd(processInstanceId, businessKey, null, ApprovalRecordCmd.SCENE_API));
    }

    @Override
    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
            Long ownerId, boolean checkOwner) {
        commandExecutor.execute(new TaskTransferCmd(taskId, transfererId, transferOpinion, transferSubscribe, ownerId,
                checkOwner, null));
    }

    @Override
    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
            Long ownerId, boolean checkOwner, Map<String, Object> dynInfo) {
        commandExecutor.execute(new TaskTransferCmd(taskId, transfererId, transferOpinion, transferSubscribe, ownerId,
                checkOwner, dynInfo));
    }

    @Override
    public Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString circulationMsg,
            Long senderUserId) {
        return commandExecutor.execute(new TaskCirculationCmd(taskId, userIds, circulationMsg, senderUserId));
    }

    @Override
    public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds,
            Long senderUserId, ILocaleString circulationMsg) {
        return commandExecutor.execute(
                new TaskCirculateForBatchCmd(taskIds, circulationUserIds, senderUserId, circulationMsg));
    }

    @Override
    public String taskCoordinateRequest(Long taskId, boolean isTaskCoordinate, List<Long> userIds,
            ILocaleString coordinateMsg, Long ownerId, Boolean isPublic) {
        return commandExecutor.execute(
                new TaskCoordinateRequestCmd(taskId, isTaskCoordinate, userIds, coordinateMsg, ownerId, isPublic));
    }

    @Override
    public String taskCoordinateRequest(Long taskId, boolean isTaskCoordinate, List<Long> userIds,
            ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Map<String, Object> dynInfo) {
        return commandExecutor.execute(new TaskCoordinateRequestCmd(taskId, isTaskCoordinate, userIds, coordinateMsg,
                ownerId, isPublic, dynInfo));
    }

    @Override
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
        return commandExecutor.execute(new TaskCoordinateRequestWithdrawCmd(taskId, coordinaterIds));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> variables) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, variables));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> variables,
            Long userId) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, variables, userId));
    }

    @Override
    public String taskCoordinateWithdrawNewCmd(Long historicTaskId, Long userId) {
        return commandExecutor.execute(new TaskCoordinateWithdrawCmd(historicTaskId, userId));
    }

    @Override
    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
        return commandExecutor.execute(new TaskRemindersCmd(processInstanceId, reminderMsg, type));
    }

    @Override
    public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
        return commandExecutor.execute(new TaskRemindersForBatchCmd(processInstanceIds, reminderMsg));
    }

    @Override
    public void setDynParticipantVari(Long taskId, List<Map<String, String>> list) {
        commandExecutor.execute(new SetDynParticipantVariCmd(taskId, list));
    }

    @Override
    public List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String type) {
        return commandExecutor.execute(new ProcessAssistantGetEntityNumbersCmd(userId, type));
    }

    @Override
    public String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> variables) {
        return commandExecutor.execute(new UpdateBillAndCompleteCmd(taskId, userId, variables));
    }

    @Override
    public String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String, Object> variables) {
        return commandExecutor.execute(new UpdateBillAndCompleteForBatchCmd(taskIds, opinion, variables));
    }

    @Override
    public void removeJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds) {
        commandExecutor.execute(new RemoveJointAuditParticipantsCmd(businessKey, nodeId, userIds));
    }

    @Override
    public void rejectToInnerNode(Long taskId, Long userId, String decOptionNumber, String auditMessage,
            List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables) {
        commandExecutor.execute(new TaskRejectToInnerNodeCmd(taskId, userId, decOptionNumber, auditMessage,
                innerNodeIds, skipPath, variables));
    }

    @Override
    public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber) {
        return commandExecutor.execute(new FindBillSubjectByEntityNumberCmd(entityNumber));
    }

}
