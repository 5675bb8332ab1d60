package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import java.util.List;
import java.util.Map;

/**
 * Work on user tasks; its calls run as commands through the engine's command executor.
 */
public interface TaskService {
    TaskEntity getTask(Long taskId);

    HistoricTaskInstanceEntity getHistoricTask(Long taskId);

    void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables, boolean isSuspendProcess);

    void withdrawProcess(String businessKey, String operationName);

    void withdrawTask(Long taskId, Long executionId);

    void withdrawTask(Long taskId, Long executionId, Long userId);

    Map<String, Object> withdrawTansferTask(Long taskId, Long ownerId);

    void updateTaskInfoAndParticipant(TaskInfo taskinfo, List<Long> userIds);

    void updateTrdRelatedProcComment(String relationValue, Comment comment);

    void updateTrdComment(ThirdCommentInfo thirdCommentInfo);

    List<IApprovalRecordGroup> queryApprovalRecordForApi(Long processInstanceId, String businessKey);

    void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
            Long ownerId, boolean checkOwner);

    void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
            Long ownerId, boolean checkOwner, Map<String, Object> dynInfo);

    Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString circulationMsg, Long senderUserId);

    BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId,
            ILocaleString circulationMsg);

    String taskCoordinateRequest(Long taskId, boolean isTaskCoordinate, List<Long> userIds, ILocaleString coordinateMsg,
            Long ownerId, Boolean isPublic);

    String taskCoordinateRequest(Long taskId, boolean isTaskCoordinate, List<Long> userIds, ILocaleString coordinateMsg,
            Long ownerId, Boolean isPublic, Map<String, Object> dynInfo);

    String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds);

    void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> variables);

    void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> variables, Long userId);

    String taskCoordinateWithdrawNewCmd(Long historicTaskId, Long userId);

    Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type);

    BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg);

    void setDynParticipantVari(Long taskId, List<Map<String, String>> list);

    List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String type);

    String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> variables);

    String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String, Object> variables);

    void removeJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds);

    void rejectToInnerNode(Long taskId, Long userId, String decOptionNumber, String auditMessage,
            List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables);

    BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber);

}
