/*
 * Declares the task-level operations over running and historic tasks, comments, identity links and
 * approval records. Targets are chosen by task id, process instance id or business key string.
 * Results come back as entities, DynamicObjectCollection pages, maps or status strings. Many
 * operations come in overload families, where a longer form adds one argument such as an acting
 * user, a dynInfo map, a current task id or a select-fields list.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import java.util.List;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import java.util.Map;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import java.util.Collection;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.TaskQuery;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import java.util.HashMap;

/**
 * Work on user tasks; its calls run as commands through the engine's command executor.
 */
public interface TaskService {
    TaskEntity getTask(Long taskId);

    HistoricTaskInstanceEntity getHistoricTask(Long taskId);

    void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables, boolean isSuspendProcess);

    void withdrawProcess(String businessKey, String operationName);

    /**
     * Overloaded with the next method, which names the acting user explicitly.
     */
    void withdrawTask(Long taskId, Long executionId);

    void withdrawTask(Long taskId, Long executionId, Long userId);

    Map<String, Object> withdrawTansferTask(Long taskId, Long ownerId);

    void updateTaskInfoAndParticipant(TaskInfo taskinfo, List<Long> userIds);

    void updateTrdRelatedProcComment(String relationValue, Comment comment);

    void updateTrdComment(ThirdCommentInfo thirdCommentInfo);

    List<IApprovalRecordGroup> queryApprovalRecordForApi(Long processInstanceId, String businessKey);

    /**
     * queryApprovalRecord grows by overload: later forms add a current task id and then an
     * isNewApprovalRecord flag.
     */
    List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey);

    /**
     * The second taskTransfer takes the same arguments plus a dynInfo map.
     */
    void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
            Long ownerId, boolean checkOwner);

    void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
            Long ownerId, boolean checkOwner, Map<String, Object> dynInfo);

    Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString circulationMsg, Long senderUserId);

    BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId,
            ILocaleString circulationMsg);

    /**
     * As with taskTransfer, the second form adds only a dynInfo map.
     */
    String taskCoordinateRequest(Long taskId, boolean isTaskCoordinate, List<Long> userIds, ILocaleString coordinateMsg,
            Long ownerId, Boolean isPublic);

    String taskCoordinateRequest(Long taskId, boolean isTaskCoordinate, List<Long> userIds, ILocaleString coordinateMsg,
            Long ownerId, Boolean isPublic, Map<String, Object> dynInfo);

    String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds);

    /**
     * Reply overloads: this one takes variables, the next adds an explicit user, and the later
     * forms take a rich-text message or attachment entities instead.
     */
    void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> variables);

    void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> variables, Long userId);

    String taskCoordinateWithdrawNewCmd(Long historicTaskId, Long userId);

    /**
     * taskReminders is overloaded. One form adds a task id to this form's arguments, and the batch
     * form takes an array of process instances with no type and returns BatchOperateResult.
     */
    Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type);

    Map<String, Object> taskAssigneeReminders(Long processInstanceId, ILocaleString reminderMsg, String type, Long userId);

    BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg);

    void setDynParticipantVari(Long taskId, List<Map<String, String>> list);

    List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String type);

    String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> variables);

    /**
     * taskIds is one String here, unlike the List<Long> the other batch operations take.
     */
    String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String, Object> variables);

    void removeJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds);

    void rejectToInnerNode(Long taskId, Long userId, String decOptionNumber, String auditMessage,
            List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables);

    /**
     * Completes the task for the user (the current user when null) and lets the process go on.
     */
    void complete(Long taskId, Long userId, Map<String, Object> variables);

    List<IDynamicResourceItem> getDynProcessContent(Long taskId, String dynResourceType);

    /**
     * Whether another branch of the fork around the node has already rejected, which holds back a
     * reject from the node.
     */
    boolean judgeForkTaskCanReject(Long processInstanceId, String nodeId);

    void revoteCompositeTaskId(List<Long> compositeTaskIds);

    SensitiveFieldInfo getSensitiveFieldInfo(String entityNumber, DynamicObject dataEntity, String operationKey,
            String category, Long taskId);

    void repairTaskBusinessField(String entityNumbers);

    Map<String, String> adminTransferTasks(String taskIds, String transferIds, ILocaleString suggestion, boolean subscribe);

    /**
     * getNextUserTaskNode can start from a business key only, or from a UserTask with the task
     * given as TaskEntity, TaskInfo or a business key and task id, together with variables.
     */
    List<Map<String, Object>> getNextUserTaskNode(String businessKey);

    List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskEntity task, Map<String, Object> variables);

    Map<String, List<String>> canWithdraw(DynamicObject[] objs);

    List<Map<String, String>> getCommentForPrint(String businessKey);

    Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String type, Map<String, Object> printParam);

    Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity, Map<String, Object> param);

    Map<String, Integer> getTaskCountForProcessAssistant(String userId);

    String addSign(Long taskId, AddSignInfo addSignInfo);

    String addSignByAdmin(Long procInstId, String activityId, AddSignInfo addSignInfo);

    String addSignClear(Long taskId, String type);

    String addSignClearByAdmin(Long procInstId, String activityId);

    IPreComputorRecord getPreComputorRecord(Long procInstId);

    void addJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds, Map<String, String> variables);

    /**
     * The overload works before any instance exists, from a definition id and the bill object.
     */
    List<Map<String, Object>> getProcessWindow(String businessKey);

    List<Map<String, Object>> getProcessWindow(Long procDefId, DynamicObject billObj);

    List<Map<String, Object>> getRejectInnerNodes(Long procInstId, String activityId);

    List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey);

    Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

    /**
     * The later overload takes the same filters plus an order and a row limit.
     */
    List<TaskEntity> findTasksByFilter(QFilter[] filters);

    TaskQuery createTaskQuery();

    DynamicObjectCollection getCommentsByTaskId(Long taskId);

    void addComment(Comment comment);

    void addCommentWithAttachment(Comment comment, Map<String, Object> variables);

    List<Long> getApproverByBusinessKey(String businessKey);

    Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys);

    Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String nodeId, Long userId, boolean checkUser);

    ILocaleString getProcessSubjectByBusinessKey(String businessKey);

    List<OperationLogEntity> getOperationLogs(Long processInstanceId, String type);

    List<OperationLogEntity> getOperationLogByTaskId(Long taskId);

    Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

    /**
     * Like the other paged queries, it takes start and limit with a filter SQL fragment and its
     * separate params list.
     */
    DynamicObjectCollection getHistoryTasksDataForApi(int start, int limit, String uid, String filterSql, String showType,
            List<Object> params, String orderBy);

    DynamicObjectCollection getApplyTasksDataForApi(int start, int limit, String uid, String filterSql, List<Object> params);

    List<WFDecisionOption> getApprovalDecisionOptions(Long taskId);

    List<WFRejectNodesModel> getRejectNode(Long taskId, String decisionOptionNumber);

    List<Long> getAutoCoorinateUsers(Long taskId);

    Map<String, Object> getPageVariables(Long taskId);

    String completeWithCheck(Long taskId, Long userId, Map<String, Object> variables);

    /**
     * A batch form follows that takes a list of business keys and returns comments keyed by
     * business key.
     */
    List<Comment> getGetLastNodesCommentsByBusinesskey(String businessKey);

    Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businessKeys);

    List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long userId, Integer start, Integer limit,
            String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate,
            String entityName);

    DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit,
            String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate,
            String entityName);

    Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber);

    /**
     * Each paged task-centre query has a count partner that takes the same filter arguments
     * without paging or ordering. This count and the custom-folder count return long, the transfer
     * and delegate counts return int.
     */
    long getTaskCenterDataCount(String uid, String type, String entityNumber, String filterSql, List<Object> params);

    DynamicObjectCollection getTasksDataForApi(int start, int limit, String uid, String filterSql, String terminalType,
            List<Object> params, String orderBy);

    List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount);

    void batchWithdrawProcess(String[] businessKeys, String operationName);

    BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber);

    void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables);

    void addTrdComment(ThirdCommentInfo thirdCommentInfo);

    void executeTaskRule(Long userId, Long ruleId, boolean async);

    void executeFodler(Long userId, Long folderId, boolean async);

    Map<String, Object> enterSensitiveFieldCmd(String entityId, DynamicObject[] dataEntities, String operationKey,
            Map<String, Object> wfVar, String category, boolean fromApi);

    List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type);

    Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber);

    void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants);

    List<kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId);










    List<CommentEntity> getTaskCommentsBetweenTime(Date startTime, Date endTime, String orderBy, int limit,
            boolean onlyTaskComments);

    List<HistoricTaskInstanceEntity> getHistoricTasks(List<Long> taskIds);

    List<HistoricIdentityLinkEntity> getParticipantInfoByTaskIds(List<Long> taskIds);

    void updateHicommentsData(List<CommentEntity> comments, int batchSize);

    List<TaskEntity> findTasksByFilter(QFilter[] filters, String orderBy, int limit);

    List<TaskEntity> getTasksByProcessInstanceId(Long processInstanceId);

    List<HistoricIdentityLinkEntity> getHiParticipantByTaskId(Long taskId);

    String findVariableInstancesByExecutionAndNames(Long processInstanceId, String name);

    Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type, Long taskId);

    List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String type);

    List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey, String curTaskId,
            Boolean isNewApprovalRecord);

    List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey, String curTaskId);

    void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, String richTextMessage,
            Map<String, Object> variables);

    List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId);

    List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long parentTaskId);

    /**
     * The later overload takes the same arguments plus a select-fields string.
     */
    List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type);

    Map<String, Object> getUserInfosByUserId(Long userId);

    VariableScope getTaskExecutionById(Long taskId);

    ILocaleString getSubjectValue(String businessKey, String entityNumber, Boolean subjectForPC);

    /**
     * Takes a primitive long user id and returns a concrete HashMap, unlike the other lookups
     * here.
     */
    HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long userId);

    List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId);

    Map<String, String> tasksTransfer(List<Long> taskIds, Long transferer, ILocaleString transferOpinion,
            Boolean transferSubscribe, Long ownerId);

    TaskInfo findTaskByIdAndType(Long taskId, String type);

    TaskHandleContext setUpTaskHandleContext(TashHandleParam param);

    void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion,
            List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos);

    List<TaskInfo> getTasksByIdsBatchCmd(List<Long> taskIds, String type);

    /**
     * The three checks take task ids. The overloads also take a List<TaskInfo>, the type
     * getTasksByIdsBatchCmd returns, and the transfer check exists only in that form.
     */
    boolean isAllTasksAllowCirculate(List<Long> taskIds);

    boolean isAllTasksAllowCirculate(List<Long> taskIds, List<TaskInfo> tasks);

    boolean isAllTasksAllowTransfer(List<Long> taskIds, List<TaskInfo> tasks);

    DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds);

    String taskCoordinateWithdraw(Long taskId);

    kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long processInstanceId,
            Long processDefinitionId, String actId);

    List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long parentTaskId);

    List<String> getUserOpenIdsByIds(List<Long> userIds);

    List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type,
            String selectFields);

    ILocaleString getNameFormatByTaskIdAndUserId(Long taskId, Long userId);

    String batchCompleteCustomTask(List<Long> taskIds, Long userId, ILocaleString opinion, boolean verify,
            Map<String, Object> variables);

    DynamicObjectCollection getTaskCenterData(int start, int limit, String uid, String billType, String entityNumber,
            String type, String filterSql, List<Object> params, String orderBy);

    List<IApprovalRecordItem> getCoordinatorRecordCmd(Long taskId);

    List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> taskIds);

    List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long groupId);

    AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam param);

    List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businessKey);

    List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskInfo task, Map<String, Object> variables);

    List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, String businessKey, Long taskId,
            Map<String, Object> variables);

    List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId);

    void saveFeedbackInfo(Map<String, Object> feedbackInfo);

    void deleteFeedbackInfoById(String feedbackId);

    Map<String, Integer> getSignParticipantAndApproverCount(Long parentTaskId);

    String getWebPageUrlByTaskId(Long taskId, String processingMobilePage);

    void completeUserTaskById(Long taskId, String businessKey);

    Map<String, Object> getTargetEntityInfoByTaskId(Long taskId);

    ConvertOpParameter buildConvertOpParameter(List<Long> taskIds);

    DynamicObjectCollection getTaskCenterCustomData(int start, int limit, long folderId, String type, String filterSql,
            List<Object> params, String orderBy);

    long getTaskCenterCustomCount(long folderId, String type, String filterSql, List<Object> params);

    DynamicObjectCollection getTaskCenterTransferData(int start, int limit, String uid, String type, String filterSql,
            List<Object> params, String orderBy);

    int getTaskCenterTransferCount(String uid, String type, String filterSql, List<Object> params);

    DynamicObjectCollection getTaskCenterDelegateData(int start, int limit, String uid, String type, String filterSql,
            List<Object> params, String orderBy);

    int getTaskCenterDelegateCount(String uid, String type, String filterSql, List<Object> params);

    void closeTasks(List<Long> taskIds);

    void withdrawTransferCoordinateTask(Long taskId, Long ownerId);

    Map<String, String> getBillForTaskCenter(Long taskId, String type);

    /** The text with the bill's expressions ({field}, ...) filled in from the bill and the scope. */
    String contentParser(String content, DynamicObject billData, VariableScope scope, boolean userFormat);
}
